package com.velvetec.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProcessManager {

    /**
     * The names of the running processes, read from /proc/[pid]/cmdline.
     */
    public static List<String> getProcessNames() {
        List<String> names = new ArrayList<String>();
        File[] entries = new File("/proc").listFiles();
        if (entries == null) {
            return names;
        }
        for (File entry : entries) {
            if (!entry.getName().matches("\\d+")) {
                continue;
            }
            try {
                FileInputStream in = new FileInputStream(new File(entry, "cmdline"));
                try {
                    String name = StreamUtils.read(in).split("\u0000", 2)[0].trim();
                    if (name.length() > 0) {
                        names.add(name);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                // the process has ended or is not readable
            }
        }
        return names;
    }
}
