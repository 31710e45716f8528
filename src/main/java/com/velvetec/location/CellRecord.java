package com.velvetec.location;

/**
 * CellRecord class (struct) contains detailed information about an available cell.
 * Values that are not set are {@link Integer#MAX_VALUE}.
 */
public class CellRecord
{
    /**
     * Every int field uses Integer.MAX_VALUE to mean "not set"; each hasX method compares against
     * that value.
     */
    private long timestampMs;
    private int cid;
    private int lac;
    private int mcc;
    private int mnc;
    private int psc;
    private int signalDbm;
    private int ta;

    /**
     * Cell Record object representing information about a cell
     *
     * @param cid          Cell ID (CID) is a number used to uniquely identify each individual base transceiver station or sector of a base station within a Location area
     * @param lac          Location area code (LAC) used to identify a Location Area within a PLMN
     * @param mcc          Mobile Country Code
     * @param mnc          Mobile Network Code
     * @param psc          Primary Scrambling Code (PSC)
     * @param signalDbm    Signal strength (dBm)
     * @param ta            Timing Advance
     * @param timestampMs Timestamp for when a cell was detected (in milliseconds)
     */
    public CellRecord( int cid, int lac, int mcc, int mnc, int psc,
                int signalDbm, int ta, long timestampMs )
    {
        // Values are stored unchecked. Callers pass Integer.MAX_VALUE for anything they do not
        // know.
        this.cid = cid;
        this.lac = lac;

        this.mcc = mcc;
        this.mnc = mnc;

        this.psc = psc;

        this.signalDbm = signalDbm;

        this.ta = ta; // GSM Timing Advance

        // CellMonitor evicts this record once timestampMs + expiry is earlier than the current
        // time.
        this.timestampMs = timestampMs;
    }

    /**
     * @return Timestamp for when a cell was detected (in milliseconds)
     */
    public long getTimestampMs(){
        return timestampMs;
    }

    /**
     * @return {@code true} if CID is available
     */
    public boolean hasCid()
    {
        // Any value other than Integer.MAX_VALUE, including zero or a negative number, counts as
        // available.
        return Integer.MAX_VALUE != cid;
    }

    /**
     * This value is defined as MAXINT if it is not set!
     *
     * @return Cell ID (CID) is a number used to uniquely identify each individual base transceiver station or sector of a base station within a Location area.
     */
    public int getCid()
    {
        return cid;
    }

    /**
     * @return {@code true} if LAC is available
     */
    public boolean hasLac(){
        return Integer.MAX_VALUE != lac;
    }

    /**
     * This value is defined as MAXINT if it is not set!
     *
     * @return Location area code (LAC) used to identify a Location Area within a PLMN.
     */
    public int getLac()
    {
        return lac;
    }

    /**
     * @return {@code true} if the MCC identifier is available
     */
    public boolean hasMcc()
    {
        return Integer.MAX_VALUE != mcc;
    }

    /**
     * This value is defined as MAXINT if it is not set!
     *
     * @return Mobile Country Code (MCC)
     */
    public int getMcc()
    {
        return mcc;
    }

    /**
     * @return {@code true} if the MNC identifier is available
     */
    public boolean hasMnc(){
        return Integer.MAX_VALUE != mnc;
    }

    /**
     * This value is defined as MAXINT if it is not set!
     *
     * @return Mobile Network Code (MNC).
     */
    public int getMnc()
    {
        return mnc;
    }

    /**
     * @return {@code true} if the PSC identifier is available
     */
    public boolean hasPsc(){
        return Integer.MAX_VALUE != psc;
    }

    /**
     * This value is defined as MAXINT if it is not set!
     *
     * @return Primary Scrambling Code (PSC).
     */
    public int getPsc()
    {
        return psc;
    }

    /**
     * @return {@code true} if the signal strength is available
     */
    public boolean hasSignalDbm(){
        return Integer.MAX_VALUE != signalDbm;
    }

    /**
     * This value is defined as MAXINT if it is not set!
     *
     * @return Signal strength (dBm)
     */
    public int getSignalDbm()
    {
        return signalDbm;
    }

    /**
     * @param signalDbm Signal strength (dBm)
     */
    public void setSignalDbm( int signalDbm )
    {
        // This is the only setter. CellMonitor uses it to fill in signal strength after the record
        // was created without one.
        this.signalDbm = signalDbm;
    }

    /**
     * @return {@code true} if the TA (Timing Advance) is available
     */
    public boolean hasTa(){
        // TA is always Integer.MAX_VALUE for records built by CellMonitor, so this returns false
        // for them.
        return Integer.MAX_VALUE != ta;
    }

    /**
     * This value is defined as MAXINT if it is not set.
     *
     * @return Timing Advance.
     */
    public int getTa() { return ta; }
}
