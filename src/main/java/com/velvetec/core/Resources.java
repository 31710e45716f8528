/*
 * Holds constants shared across the library: user-facing prompt and dialog texts for location
 * settings, WiFi and connection failures and geolocation waits, identifiers for the library and
 * its platform, and a list of application package names. Because these are interface fields, every
 * value is implicitly public, static and final, so other classes read them directly without
 * creating an instance.
 */
package com.velvetec.core;

/**
 * Declares no methods; every member of this interface is a constant.
 */
public interface Resources {

    /**
     * Prompt to allow GPS location
     */
    String LOCATION_PROMPT_GPS = "To determine your location, go to Settings->Location Services and allow \"GPS location\". Tap OK when done.";
    /**
     * Prompt to allow wireless network and GPS location
     */
    String LOCATION_PROMPT_WIRELESS_GPS = "To determine your location, go to Settings->Location Services and allow \"Wireless network location\" and \"GPS location\". Tap OK when done.";
    /**
     * Prompt to allow wireless network location
     */
    String LOCATION_PROMPT_WIRELESS = "To determine your location, go to Settings->Location Services and allow \"Wireless network location\". Tap OK when done.";
    /**
     * Location providers are not available
     */
    String LOC_PROVIDERS_ERR = "Your location is not available, please turn on GPS and network sevices and try again.";
    /**
     * The explicit public final static modifiers change nothing in an interface, so these fields
     * behave exactly like the unmodified constants above.
     */
    public final static String OK_BUTTON_TEXT = "OK";
    public final static String NO_BUTTON_TEXT = "NO";
    /**
     * Titles and messages come in matching pairs by name, such as WIFI_OFF_ERROR_TITLE with
     * WIFI_OFF_ERROR_MESSAGE and NETWORK_ERROR_TITLE with NETWORK_ERROR_MESSAGE.
     */
    public final static String WIFI_OFF_ERROR_TITLE = "WiFi Is Off";
    public final static String WIFI_OFF_ERROR_MESSAGE = "WiFi must be turned on. Please turn on WiFi to continue.";
    public final static String NETWORK_ERROR_TITLE = "Connection failed";
    public final static String NETWORK_ERROR_MESSAGE = "No internet connection. Please turn on your WiFi or try again later.";
    public final static String WAIT_DIALOG_TEXT = "Geolocating...";
    public final static String BAD_SERVER_ANSWER = "Unknown server response. Verification failed.";
    public final static String WARNING_TITLE = "Warning";

    /**
     * the Version of the SDK
     */
    static final String LIBRARY_SDK_VERSION = "2.2.4.6";
    /**
     * The OS of the SDK
     */
    static final String SDK_OWN = "android";
    /**
     * The platform name
     */
    static final String PLATFORM = "android";

    /**
     * Packages of known remote-control applications for Android devices
     */
    public static final String[] PACKAGE_NAMES = new String[]{"com.bomgar.thinrep.android", "com.graphon.goglobal", "com.ericom.accesstogobyericom", "com.citrixonline.gotomypc",
            "com.logmein.ignitionpro.android", "com.xtralogic.android.rdpclient",
            "com.elsitech.screenconnect.androidclient", "com.splashtop.remote", "com.teamviewer.teamviewer.market.mobile",
            "com.tux.client", "com.realvnc.viewer.android", "com.toremote.vncpro", "com.wyse.pocketcloudfull",
            "com.wyse.pocketcloudfree", "com.iiordanov.freebVNC", "com.nulana.android.remotix_lite", "com.p5sys.android.jump",
            "com.toremote.vncmanager"};
}
