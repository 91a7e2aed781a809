/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

/**
 * One argument of an action as the SCPD declares it, with the value set for or returned by a call.
 */
public class Argument
{
	final String mName;
	final boolean mIn;
	String mValue = "";

	Argument(String name, boolean in)
	{
		mName = name;
		mIn = in;
	}

	/**
	 * The value as an int, 0 when it is no number (UPnP ui4/i4 values are plain decimals).
	 */
	public int getIntegerValue()
	{
		return parse(mValue);
	}

	static int parse(String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
