package com.velvetec.indoor.beacon.core;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.altbeacon.beacon.b_2;

/**
 * This singleton holds one beacon parser for each known beacon type.
 */
public class BeaconParserRegistry {

    private static final Object LOCK = new Object();
    private static BeaconParserRegistry instance;
    private List<b_2> parsers = new CopyOnWriteArrayList<>();

    private BeaconParserRegistry(final Context context) {
        initParsers(context);
    }

    public List<b_2> getParsers() {
        return parsers;
    }

    public static BeaconParserRegistry getInstance(final Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new BeaconParserRegistry(context.getApplicationContext());
            }
            return instance;
        }
    }

    private synchronized void initParsers(final Context context) {
        for (BeaconType beaconType : BeaconType.values()) {
            if (beaconType != BeaconType.UNKNOWN) {
                parsers.add(new b_2().a(beaconType.getLayout()));
            }
        }
    }
}
