/*
 * Builds the UPnP discovery client and returns null instead of throwing when its constructor
 * fails, so callers see null on failure.
 */
package com.obtazo.airborne.client.discovery;

import android.content.Context;

public class DiscoveryFactory 
{
	public static IDiscoveryClient CreateClient(int appId, IDiscoveryCallback callback, Context context)
	{
		IDiscoveryClient client = null;
		try 
		{
			client = new UPnPDiscoveryClient(appId, callback, context);
		} 
		catch (Exception e) 
		{
		}
		return client;
	}
}
