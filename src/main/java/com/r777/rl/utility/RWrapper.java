/*
 * Exposes a fixed set of the app's generated string resource ids through static methods, so
 * callers obtain each id by calling a method rather than reading the generated class directly.
 */
package com.r777.rl.utility;

import com.r777.rl.R;

/**
 * Hands the app's generated resource ids to code that names them through a call.
 */
public final class RWrapper {
    /**
     * Each method returns the generated field of exactly the same name unchanged, so a renamed
     * resource must be renamed here too.
     */
    public static final class string {
        public static int App_Unique_NAme() { return R.string.App_Unique_NAme; }
        public static int Cancel() { return R.string.Cancel; }
        public static int Okay() { return R.string.Okay; }
        public static int Product_Pachage() { return R.string.Product_Pachage; }
        public static int app_name() { return R.string.app_name; }
        public static int close() { return R.string.close; }
        public static int connection_error_occured() { return R.string.connection_error_occured; }
        public static int network_error() { return R.string.network_error; }
        public static int no_internet_connection_message() { return R.string.no_internet_connection_message; }
        public static int no_internet_connection_title() { return R.string.no_internet_connection_title; }
        public static int reload() { return R.string.reload; }
    }
}
