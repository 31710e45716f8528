package com.velvetec.util;

import android.os.Build;

public class VersionCheck {

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
