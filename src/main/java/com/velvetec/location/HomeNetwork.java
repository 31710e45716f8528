package com.velvetec.location;

import java.util.ArrayList;
import java.util.List;

/**
 * HomeNetwork contains current Mobile Country Code (MCC), Mobile Network Code (MNC).
 * Also, the list of Cell Records containing detailed information about current and/or neighboring cells (cell tower).
 *
 */
public class HomeNetwork
{
    /**
     * MCC and MNC are stored exactly as passed; this class does not check them.
     */
    private int mcc;
    private int mnc;

    private String radioType = "";
    private String carrier = "";

    private List<CellRecord> cells = null;

    /**
     * Constructor for HomeNetwork object. Contains basic info about MCC, MNC, radio type and carrier.
     * Cells list starts empty and is filled using addCell method.
     *
     * @param mcc the Mobile Country Code (MCC)
     * @param mnc the Mobile Network Code (MNC)
     */
    public HomeNetwork( int mcc, int mnc, String radioType, String carrier )
    {
        this.mcc = mcc;
        this.mnc = mnc;

        // The operator strings are stored as given, so a null argument replaces the empty default.
        this.radioType = radioType;
        this.carrier = carrier;

        // Cells are never null after construction, so addCell and hasValidCell need no null check.
        cells = new ArrayList<>();
    }

    /**
     * @return Mobile Country Code (MCC)
     */
    public int getMcc()
    {
        return mcc;
    }

    /**
     * @return Mobile Network Code (MNC).
     */
    public int getMnc()
    {
        return mnc;
    }

    /**
     * @return The radio type, such as "gsm"
     */
    public String getRadioType()
    {
        return radioType;
    }

    /**
     * @return Network carrier name (alphanumeric name of the operator)
     */
    public String getCarrier()
    {
        return carrier;
    }

    /**
     * @return The list of added cells
     */
    public List<CellRecord> getCells()
    {
        // Returns the live list, so changes made through it change this object.
        return cells;
    }

    /**
     * Puts the passed cell record into the cells list
     *
     * @param cell Cell Record to add
     */
    public void addCell( CellRecord cell )
    {
        // No duplicate check is made, so the same cell can appear twice.
        cells.add( cell );
    }

    /**
     * True is at least one cell has a positive CID and LAC.
     *
     * @return {@code true} if any available cell has valid data; {@code false} otherwise.
     */
    public boolean hasValidCell()
    {
        // An empty list returns false. Only a strictly positive CID together with a strictly
        // positive LAC counts.
        boolean result = false;

        for( CellRecord cell : cells )
        {
            if( cell.getCid() > 0 && cell.getLac() > 0 )
            {
                result = true;
                break;
            }
        }

        return result;
    }
}
