/*
 * Describes one server by id, app id, instance name and host, plus a connected flag; equality,
 * hashing and ordering all use the id alone, so two entries with the same id count as the same
 * server.
 */
package com.obtazo.airborne.client;

import java.io.Serializable;

public class ABServerInfo implements Serializable, Comparable<ABServerInfo> 
{

	private static final long serialVersionUID = -1993733511154088650L;

	@Override	
	public boolean equals(Object obj) 
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() == obj.getClass())
		{
		    ABServerInfo other = (ABServerInfo)obj;
		    if (mId == other.mId)
		    	return true;
		}
		else if (obj.getClass() == Integer.class)
		{
			// A boxed Integer is also treated as equal when its value matches this server's id.
			Integer value = (Integer)obj;
		    if (mId == value.intValue())
		    	return true;
		}
		return false;
	}
	
	ABServerInfo(int id, int appId, String name, String host)
	{
		mId = id;
		mAppId = appId;
		mInstanceName = name;
		mHost = host;
		mIsConnected = false;
		// An app id of -1 marks a receiver; the connected flag starts false until setIsConnected
		// changes it.
		mIsReceiver = (appId == -1);
	}
    int mId;
    int mAppId;
    String mInstanceName;
    String mHost;    
    boolean mIsConnected;
    boolean mIsReceiver;
    
    
    
	@Override
	public int compareTo(ABServerInfo another) 
	{
		return this.mId - another.mId;
	}

	public final int getAppId() 
	{
		return mAppId;
	}
	public final String getHost() 
	{
		return mHost;
	}
	public final int getId() 
	{
		return mId;
	}

	public final String getInstanceName() 
	{
		return mInstanceName;
	}

	@Override
	public int hashCode() 
	{
		final int prime = 31;
		int result = 1;
		// The result is 31 + id, so id 5 hashes to 36.
		result = prime * result + mId;
		return result;
	}

	public final boolean isConnected() 
	{
		return mIsConnected;
	}

	public final boolean isReceiver() 
	{
		return mIsReceiver;
	}

	public void setIsConnected(boolean isconnected) 
	{
		this.mIsConnected = isconnected;
	}
}
