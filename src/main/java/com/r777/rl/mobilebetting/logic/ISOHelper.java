/*
 * Plain holder for a two-letter code, a three-letter code and a Locale; nothing is validated or
 * linked, and each stays null until set.
 */
package com.r777.rl.mobilebetting.logic;

import java.util.Locale;

public class ISOHelper
{

	private String _iso2;
	private String _iso3;
	private Locale _locale;
	
	public String getIso3()
	{
		return this._iso3;
	}

	public void setIso3(String iso3)
	{
		this._iso3 = iso3;
	}
	
	public String getIso2()
	{
		return this._iso2;
	}

	public void setIso2(String iso2)
	{
		this._iso2 = iso2;
	}

	public Locale getLocale()
	{
		return this._locale;
	}

	public void setLocale(Locale locale)
	{
		this._locale = locale;
	}
}
