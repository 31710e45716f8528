/*
 * Builds one process-wide list of AltBeacon parsers, one for each BeaconType except UNKNOWN, on
 * the first getInstance call and shares it with every scanner.
 */
package com.velvetec.indoor.beacon.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.BeaconParser;

/**
 * This singleton holds one beacon parser for each known beacon type.
 */
public class BeaconParserRegistry {

    private static final Object LOCK = new Object();
    private static BeaconParserRegistry instance;
    private List<BeaconParser> parsers = new CopyOnWriteArrayList<>();

    private BeaconParserRegistry(final Context context) {
        initParsers(context);
    }

    /**
     * Returns the live list rather than a copy, so every caller shares the same parsers.
     */
    public List<BeaconParser> getParsers() {
        return parsers;
    }

    public static BeaconParserRegistry getInstance(final Context context) {
        // Creation happens under a static lock, so concurrent first calls build only one instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new BeaconParserRegistry(context.getApplicationContext());
            }
            return instance;
        }
    }

    private synchronized void initParsers(final Context context) {
        // Parsers follow enum declaration order, which sets the order in which processScanResult
        // tries them.
        for (BeaconType beaconType : BeaconType.values()) {
            if (beaconType != BeaconType.UNKNOWN) {
                parsers.add(new BeaconParser().setBeaconLayout(beaconType.getLayout()));
            }
        }
    }
}
