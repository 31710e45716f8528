/*
 * Feature switches, plus IsTestEnable, which passes a flag through unchanged except in release
 * mode, where it returns false.
 */
package com.r777.rl.mobilebetting.logic;

public class Brand {
	
public static final boolean VIBRATE_ENABLE = false ;
public static final boolean DEBUG_ENABLE = false;


public static boolean IsTestEnable(boolean bValue)
{
	if (ReleaseMode.IsReleaseMode())
		return false;
	return bValue;
}

}
