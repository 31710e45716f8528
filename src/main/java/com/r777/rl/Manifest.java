/*
 * Holds the app's custom permission names as string constants, each being the package name plus
 * ".permission." and a suffix.
 */
package com.r777.rl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.r777.rl.permission.C2D_MESSAGE";
        public static final String RECEIVE_ADM_MESSAGE = "com.r777.rl.permission.RECEIVE_ADM_MESSAGE";
        public static final String UA_DATA = "com.r777.rl.permission.UA_DATA";
    }
}
