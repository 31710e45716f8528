/*
 * Build switches read elsewhere; as written, all three return false.
 */
package com.r777.rl.mobilebetting.logic;

public class ReleaseMode
{
    public static boolean IsReleaseMode()
    {
        return false;
    }

    public static boolean IsReleaseModeGib()
    {
        return false;
    }

    public static boolean IsTestUrl()
    {
        return false;
    }
}
