/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

/**
 * Outcome of the last control action: the UPnPError code and description from a SOAP fault, or
 * the HTTP status / transport failure when there was no UPnPError. Code 0 means no error.
 */
public class UPnPStatus
{
	private int mCode;
	private String mDescription;

	UPnPStatus(int code, String description)
	{
		mCode = code;
		mDescription = description;
	}

	public int getCode()
	{
		return mCode;
	}

	public String getDescription()
	{
		return mDescription;
	}
}
