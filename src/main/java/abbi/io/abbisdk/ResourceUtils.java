package abbi.io.abbisdk;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class ResourceUtils {

    /**
     * The text of the app's raw resource with the given name, or null when there is none.
     */
    public static String loadString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            return null;
        }
        try {
            InputStream in = context.getResources().openRawResource(id);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            in.close();
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger2.error("resource %s not read: %s", name, e.getMessage());
            return null;
        }
    }
}
