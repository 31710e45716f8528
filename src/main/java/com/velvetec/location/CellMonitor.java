package com.velvetec.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.velvetec.client.PermissionNotGrantedException;
import com.velvetec.util.DeviceInfo;
import com.velvetec.util.ContextHolder;
import com.velvetec.util.VelveTecLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * PhoneStateListener overriding onCellLocationChanged for monitoring different cellid events
 */
@SuppressWarnings ( {"WeakerAccess", "unused"} )
public class CellMonitor extends PhoneStateListener
{

    // Guards cells and expiryMillis. Telephony callbacks and readers on other threads all take
    // this lock.
    private Lock lock = new ReentrantLock();

    @SuppressLint ("UseSparseArrays")
    private Map<Integer, CellRecord> cells = new HashMap<>();
    // The default is 300000 ms. The constructor and setExpiryMillis replace it.
    private long expiryMillis = 1000 * 60 * 5; // 5 minutes.

    public CellMonitor( long expiryMillis ) throws PermissionNotGrantedException
    {
        this.expiryMillis = expiryMillis;

        cells.clear();

        TelephonyManager telephonyManager = (TelephonyManager)ContextHolder.getSystemServiceByName( Context.TELEPHONY_SERVICE );
        try
        {
            // One registration delivers both cell-location and signal-strength callbacks to this
            // listener.
            telephonyManager.listen( this, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );
        }
        catch( SecurityException e )
        {
            // A SecurityException here is handed to DeviceInfo.throwPermissionNotGranted for the
            // constructor's declared PermissionNotGrantedException.
            DeviceInfo.throwPermissionNotGranted();
        }

    }

    /**
     * Sets the age after which collected cell records are evicted.
     *
     * @param expiryMillis the expiry in milliseconds
     */
    public void setExpiryMillis( long expiryMillis )
    {
        try
        {
            lock.lock();
            this.expiryMillis = expiryMillis;
        }
        finally
        {
            lock.unlock();
        }
    }

    @Override
    public void onSignalStrengthsChanged( SignalStrength signalStrength )
    {
        try
        {
            lock.lock();

            // Expired records are removed first, so a stale cell is dropped rather than given a
            // new signal value.
            evictExpired();

            CellLocation cloc = ( (TelephonyManager)ContextHolder.getSystemServiceByName( Context.TELEPHONY_SERVICE ) ).getCellLocation();

            if( cloc instanceof GsmCellLocation )
            {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)cloc;

                // Only a cell already recorded by onCellLocationChanged is updated. For an unseen
                // CID the reading is dropped. ASU to dBm is 2*ASU - 113, e.g. ASU 20 gives -73
                // dBm; 99, the GSM value for unknown signal, gives Integer.MAX_VALUE (not set).
                if( this.cells.containsKey( gsmCellLocation.getCid() ) )
                {
                    // Convert GSM ASU to dBm
                    this.cells.get( gsmCellLocation.getCid() ).setSignalDbm( 99 == signalStrength.getGsmSignalStrength()
                            ? Integer.MAX_VALUE : signalStrength.getGsmSignalStrength() * 2 - 113 );
                }

            }
        }
        finally
        {
            lock.unlock();
        }
    }

    // A record expires when timestampMs + expiryMillis is before now. For example, a record
    // detected at 1000 with a 300000 expiry goes once now passes 301000. The caller must hold the
    // lock.
    private void evictExpired()
    {
        Iterator<Map.Entry<Integer, CellRecord>> iterator = cells.entrySet().iterator();

        while( iterator.hasNext() )
        {
            Map.Entry<Integer, CellRecord> next = iterator.next();
            // check if expired
            if( next.getValue().getTimestampMs() + expiryMillis < System.currentTimeMillis() )
            {
                iterator.remove();
            }
        }
    }

    @Override
    public void onCellLocationChanged( CellLocation cloc )
    {
        // These stay Integer.MAX_VALUE, meaning "not set" in CellRecord, when the operator string
        // is missing, short or unparsable.
        int mcc = Integer.MAX_VALUE;
        int mnc = Integer.MAX_VALUE;

        try
        {
            lock.lock();

            evictExpired();

            // Check if GSM
            if( cloc instanceof GsmCellLocation )
            {
                GsmCellLocation gsmCellLocation = (GsmCellLocation)cloc;

                // A known CID keeps its first record and timestamp, so it expires expiryMillis
                // after it was first seen, however often it recurs.
                if( !this.cells.containsKey( gsmCellLocation.getCid() ) )
                {
                    TelephonyManager telephonyManager = (TelephonyManager)ContextHolder.getSystemServiceByName( Context.TELEPHONY_SERVICE );
                    String networkOperator = telephonyManager.getNetworkOperator();
                    if( networkOperator != null && networkOperator.length() >= 3 )
                    {
                        try
                        {
                            // The operator string is MCC followed by MNC. For example, "310260"
                            // gives MCC 310 and MNC 260.
                            mcc = Integer.parseInt( networkOperator.substring( 0, 3 ) );
                        }
                        catch( Exception e )
                        {
                            VelveTecLog.debug( "An exception while parsing Mobile Country Code from network operator (MCC+MNC). Details: {0}",
                                    e.getMessage() );
                        }

                        try
                        {
                            // With exactly three characters the remainder is empty, parseInt
                            // throws, and MNC stays unset.
                            mnc = Integer.parseInt( networkOperator.substring( 3 ) );
                        }
                        catch( Exception e )
                        {
                            VelveTecLog.debug( "An exception while parsing Mobile Network Code from network operator (MCC+MNC). Details: {0}",
                                    e.getMessage() );
                        }
                    }

                    // PSC, signal and TA start unset. Only the signal is filled in later, by
                    // onSignalStrengthsChanged.
                    CellRecord cellRecord = new CellRecord( gsmCellLocation.getCid(),
                            gsmCellLocation.getLac(), mcc, mnc, Integer.MAX_VALUE,
                            Integer.MAX_VALUE, Integer.MAX_VALUE, System.currentTimeMillis() );

                    // Keyed by CID, so each cell ID holds at most one record.
                    this.cells.put( gsmCellLocation.getCid(), cellRecord );
                }
            }
            else
            {
                // CDMA Type
                VelveTecLog.warn( "There is only GsmCellLocation supported! You need to extend this callback in order to support CDMA raido!" );
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * @return return a list of all available cells
     */
    public List<CellRecord> getCellRecords()
    {
        // A new list is built under the lock, so callers can iterate it freely. The records are
        // shared, so later signal updates show through.
        List<CellRecord> tmp = new ArrayList<>();
        
        try
        {
            lock.lock();

            for( Map.Entry<Integer, CellRecord> next : this.cells.entrySet() )
            {
                tmp.add( next.getValue() );
            }
        }
        finally
        {
            lock.unlock();
        }

        return tmp;
    }

    /**
     * Returns true if no cell data is present
     */
    public boolean isEmpty()
    {
        try
        {
            lock.lock();
            return cells.isEmpty();
        }
        finally
        {
            lock.unlock();
        }
    }
}
