/*
 * Holds one beacon's identity, RSSI totals and calibration, computes its distance lazily from the
 * average RSSI, and parcels all of its fields. Parsed beacons are keyed by major#minor and raw
 * records by their hex dump; getScanKey prefixes the key with the type code and "@", the format
 * that collectResults splits. setRssiSum, setSampleCount and setCalibration reset the cached
 * distance so getDistance recomputes it.
 */
package com.velvetec.indoor.beacon.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvetec.util.HexUtil;

import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;

/**
 * This class represents a beacon and contains all the beacon related information
 */
public class SuperBeacon implements Parcelable {

    /**
     * Curve-fit coefficients passed to CurveFittedDistanceCalculator; setCalibration replaces
     * them.
     */
    protected double distanceCoefA = 0.42093;
    protected double distanceCoefB = 6.9476;
    protected double distanceCoefC = 0.54992;
    /**
     * rssi is the single reading; rssiSum divided by sampleCount gives the average across merged
     * samples.
     */
    protected int rssi;
    protected int rssiSum;
    protected int sampleCount;
    protected int txPower;
    /**
     * Cached result of getDistance; any negative value means it must be recomputed.
     */
    protected double distance;
    protected BeaconType beaconType = BeaconType.UNKNOWN;
    protected String uuid;
    protected String major;
    protected String minor;
    protected String bluetoothAddress;
    protected int manufacturer;
    protected String rawDataHex;
    /**
     * True for records no parser recognised; it switches getKey to the raw hex.
     */
    private boolean fromRawData = false;

    /**
     * Raw-record beacon with type UNKNOWN, no identifiers and a txPower of -64 for distance
     * calculation.
     */
    public SuperBeacon(int rssi, byte[] scanRecord) {
        this.beaconType = BeaconType.UNKNOWN;
        this.rssi = rssi;
        rssiSum = this.rssi;
        sampleCount = 1;
        txPower = -64;
        distance = -1;
        rawDataHex = HexUtil.toHex(scanRecord, false);
        fromRawData = true;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so changing one requires
     * changing the other.
     */
    protected SuperBeacon(Parcel in) {
        beaconType = BeaconType.fromCode(in.readInt());
        uuid = in.readString();
        major = in.readString();
        minor = in.readString();
        distance = in.readDouble();
        rssi = in.readInt();
        rssiSum = in.readInt();
        sampleCount = in.readInt();
        txPower = in.readInt();
        distanceCoefA = in.readDouble();
        distanceCoefB = in.readDouble();
        distanceCoefC = in.readDouble();
        bluetoothAddress = in.readString();
        manufacturer = in.readInt();
        rawDataHex = in.readString();
        fromRawData = in.readInt() != 0;
    }

    public SuperBeacon(BeaconType type, String uuid, String major, String minor, int txPower, int rssi, String bluetoothAddress, int manufacturer, byte[] scanRecord) {
        this.beaconType = type;
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        rssiSum = this.rssi;
        sampleCount = 1;
        this.txPower = txPower;
        this.bluetoothAddress = bluetoothAddress;
        this.manufacturer = manufacturer;
        this.distance = -1;
        rawDataHex = HexUtil.toHex(scanRecord, false);
        fromRawData = false;
    }

    public String getUuid() {
        return uuid;
    }

    public String getMajor() {
        return major;
    }

    public String getMinor() {
        return minor;
    }

    public void setRssiSum(int rssiSum) {
        this.rssiSum = rssiSum;
        distance = -1;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
        distance = -1;
    }

    public int getAverageRssi() {
        // Integer division truncates toward zero: an rssiSum of -186 over 4 samples gives -46, and
        // 0 samples give 0.
        return sampleCount == 0 ? 0 : rssiSum / sampleCount;
    }

    public int getTxPower() {
        return txPower;
    }

    public double getDistance() {
        if (distance < 0) {
            // Computed from txPower and the truncated average RSSI, then cached until a setter
            // resets it.
            distance = new CurveFittedDistanceCalculator(distanceCoefA, distanceCoefB, distanceCoefC).calculateDistance(txPower, rssiSum / sampleCount);
        }
        return distance;
    }

    public void updateCalibration(double distanceCoefA, double distanceCoefB, double distanceCoefC, int rssiAtOneMeter) {
        // The coefficient setter resets the cached distance, and txPower changes after it; the new
        // txPower still takes effect because distance is recomputed only on the next getDistance.
        setCalibration(distanceCoefA, distanceCoefB, distanceCoefC);
        // 32767 means no tx power is given
        if (rssiAtOneMeter != 32767) {
            txPower = rssiAtOneMeter;
        }
    }

    public void setCalibration(double distanceCoefA, double distanceCoefB, double distanceCoefC) {
        this.distanceCoefC = distanceCoefC;
        this.distanceCoefB = distanceCoefB;
        this.distanceCoefA = distanceCoefA;
        distance = -1;
    }

    public String getKey() {
        // Major "10" and minor "5" give "10#5".
        return fromRawData ? rawDataHex : String.format("%s#%s", major, minor);
    }

    public String getScanKey() {
        // Type code 2 with key "10#5" gives "2@10#5"; collectResults depends on this single "@"
        // separator.
        return getTypeCode() + "@" + getKey();
    }

    public String getTypeCode() {
        return "" + beaconType.getCode();
    }

    public static final Parcelable.Creator<SuperBeacon> CREATOR = new Parcelable.Creator<SuperBeacon>() {
        @Override
        public SuperBeacon createFromParcel(Parcel in) {
            return new SuperBeacon(in);
        }

        @Override
        public SuperBeacon[] newArray(int size) {
            return new SuperBeacon[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here defines the parcel format that the Parcel constructor reads.
        dest.writeInt(beaconType.getCode());
        dest.writeString(uuid);
        dest.writeString(major);
        dest.writeString(minor);
        dest.writeDouble(distance);
        dest.writeInt(rssi);
        dest.writeInt(rssiSum);
        dest.writeInt(sampleCount);
        dest.writeInt(txPower);
        dest.writeDouble(distanceCoefA);
        dest.writeDouble(distanceCoefB);
        dest.writeDouble(distanceCoefC);
        dest.writeString(bluetoothAddress);
        dest.writeInt(manufacturer);
        dest.writeString(rawDataHex);
        dest.writeInt(fromRawData ? 1 : 0);
    }
}
