package com.velvetec.util;

import android.os.Build;

public class SdkCheck {

    /**
     * From Android O other apps show only through their running services.
     */
    public static boolean listsServicesOnly() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * From Android 5.1 to 7.1 getRunningAppProcesses gives only the own app, so /proc is read.
     */
    public static boolean needsProcessManager() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean hasElapsedRealtimeNanos() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isMarshmallowOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
