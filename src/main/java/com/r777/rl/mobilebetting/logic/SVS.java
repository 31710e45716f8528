package com.r777.rl.mobilebetting.logic;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * The software verification value: a SHA-256 digest of the installed package file, in hex. The page asks for
 * it (StartSvsCheck) and answers with the verdict (SvsResult).
 */
public class SVS
{
    public String GetSvs(Context context) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(context.getPackageCodePath()))
        {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest())
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
