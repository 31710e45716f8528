/*
 * API version string and three colors as ARGB hex strings, alpha first.
 */
package abbi.io.abbisdk;

public class ApiConstants {

    public static final String API_VERSION = "1";

    public static final String STATUS_COLOR = "#CC000000";
    public static final String DISABLED_COLOR = "#FF9E9E9E";
    public static final String DIVIDER_COLOR = "#FFDDDDDD";
}
