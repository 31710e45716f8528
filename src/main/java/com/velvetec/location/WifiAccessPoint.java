package com.velvetec.location;

/**
 * One access point of a Wi-Fi scan. Integer.MAX_VALUE in signalStrength, signalToNoiseRatio or
 * channel means absent, and the has* methods test for it.
 */
public class WifiAccessPoint {
    private String bssid = "";
    private int signalStrength;
    private long age;
    private int signalToNoiseRatio;
    private int channel;
    private int frequency;
    private String ssid;

    public WifiAccessPoint(String bssid, int signalStrength, long age, int signalToNoiseRatio, int channel, int frequency, String ssid) {
        this.bssid = bssid;
        this.signalStrength = signalStrength;
        this.age = age;
        this.signalToNoiseRatio = signalToNoiseRatio;
        this.channel = channel;
        this.frequency = frequency;
        this.ssid = ssid;
    }

    public int getFrequency() {
        return this.frequency;
    }

    public String getSsid() {
        return this.ssid;
    }

    public boolean hasBssid() {
        // A null or empty BSSID counts as absent.
        return this.bssid != null && !"".equals(this.bssid);
    }

    public String getBssid() {
        return this.bssid;
    }

    public boolean hasSignalStrength() {
        return Integer.MAX_VALUE != this.signalStrength;
    }

    public int getSignalStrength() {
        return this.signalStrength;
    }

    public boolean hasAge() {
        // An age equal to Integer.MAX_VALUE reads as absent.
        return Integer.MAX_VALUE != this.age;
    }

    public long getAge() {
        return this.age;
    }

    public boolean hasSignalToNoiseRatio() {
        return Integer.MAX_VALUE != this.signalToNoiseRatio;
    }

    public int getSignalToNoiseRatio() {
        return this.signalToNoiseRatio;
    }

    public boolean hasChannel() {
        return Integer.MAX_VALUE != this.channel;
    }

    public int getChannel() {
        return this.channel;
    }
}
