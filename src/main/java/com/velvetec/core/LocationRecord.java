/*
 * Groups the samples of one location provider. The record built first adds itself to its own
 * sample set, later records join through add or addInaccurate, and selectBest then picks among the
 * accurate ones. The sets are ordered by elapsed time, and a creation counter breaks ties, so two
 * samples with the same time both stay in a set.
 */
package com.velvetec.core;

import android.location.Location;

import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The samples of one location provider in a scan. The first sample holds the others.
 */
public class LocationRecord implements Comparable<LocationRecord> {
    /**
     * Shared by every record, so each record gets a distinct sequence and compareTo returns 0 only
     * when a record is compared with itself.
     */
    private static final AtomicLong counter = new AtomicLong();
    private final long sequence = counter.incrementAndGet();
    private final String provider;
    private final Location location;
    private final long elapsedMs;
    private final String requestBody;
    private final String lastResponse;
    private final int errorCode;
    private final ConcurrentSkipListSet<LocationRecord> samples = new ConcurrentSkipListSet<LocationRecord>();
    private final ConcurrentSkipListSet<LocationRecord> inaccurateSamples = new ConcurrentSkipListSet<LocationRecord>();
    private LocationRecord best = null;

    public LocationRecord(String provider, Location location, long elapsedMs) {
        this(provider, location, elapsedMs, null, null, 0);
    }

    public LocationRecord(String provider, Location location, long elapsedMs, String requestBody, String lastResponse, int errorCode) {
        this.provider = provider;
        this.location = location;
        this.elapsedMs = elapsedMs;
        this.requestBody = requestBody;
        this.lastResponse = lastResponse;
        this.errorCode = errorCode;
        // Without this, selectBest would pass over the first sample, and getBest would stay null
        // for a record that had nothing added to it.
        this.samples.add(this);
    }

    public String getProvider() {
        return provider;
    }

    public Location getLocation() {
        return location;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public String getLastResponse() {
        return lastResponse;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Every accurate sample, this one first, in the order they arrived.
     */
    public ConcurrentSkipListSet<LocationRecord> getSamples() {
        return samples;
    }

    public void add(LocationRecord record) {
        samples.add(record);
    }

    public void addInaccurate(LocationRecord record) {
        inaccurateSamples.add(record);
    }

    /**
     * Picks the sample with the smallest accuracy radius; the samples kept apart as inaccurate
     * take no part.
     */
    public void selectBest() {
        // Reset so that a repeated call picks from the current samples. On a tie the earlier
        // sample is kept, because only a strictly smaller accuracy replaces it: for accuracies of
        // 20, 15 and 15 m, the second sample is picked.
        best = null;
        for (LocationRecord record : samples) {
            if (best == null || record.location.getAccuracy() < best.location.getAccuracy()) {
                best = record;
            }
        }
    }

    public LocationRecord getBest() {
        return best;
    }

    @Override
    public int compareTo(LocationRecord other) {
        return elapsedMs != other.elapsedMs ? (elapsedMs < other.elapsedMs ? -1 : 1)
                : (sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1));
    }
}
