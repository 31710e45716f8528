/*
 * Keeps one string under a key in the private "userdetails" preferences.
 */
package com.r777.rl.mobilebetting.logic;

import android.content.Context;
import android.content.SharedPreferences;

public class Storage
{
    private static final String     USER_DETAILS	= "userdetails";
    public static final	 String     URL_KEY	= "url";
    private static final int     	MODE_PRIVATE	= 0;
    private	Context				    _context              = null;

    public Storage(Context context)
    {
        _context = context;
    }

    public void SetVal(String key,String val)
    {
        SharedPreferences pref 	= _context.getSharedPreferences(USER_DETAILS, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // clear() drops every other key in the file before the put, so only the key written last
        // survives; val must be non-null since it is trimmed.
        editor.clear();
        editor.putString(key, 	  val.trim());
        editor.commit();

    }
    public String GetVal(String key)
    {
        SharedPreferences pref = _context.getSharedPreferences(USER_DETAILS, MODE_PRIVATE);
        // Returns an empty string when the key was never set or was cleared by a later SetVal.
        String strVal = pref.getString(key, "");
        return strVal;
    }
}
