/*
 * Keeps one client and one thread-safe server list per app id, shared by this package's
 * activities, receivers and list adapter. getInstance creates a holder on the first call with a
 * non-null context. A null context never creates one, so the lookup can return null.
 */
package com.obtazo.airborne.client.util;

import android.content.Context;

import com.obtazo.airborne.client.ABClientFactory;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ClientHolder {
	private final static ConcurrentHashMap<Integer, ClientHolder> instances = new ConcurrentHashMap<>();
	private IABClient mClient;
	private CopyOnWriteArrayList<ABServerInfo> mServerList;

	public static ClientHolder getInstance(int appId, Context context) {
		if (context != null && !instances.containsKey(appId)) {
			synchronized (ClientHolder.class) {
				if (!instances.containsKey(appId)) {
					// The check is repeated under the class lock, so two threads asking for the
					// same id build only one client.
					instances.putIfAbsent(appId, new ClientHolder(appId, context));
				}
			}
		}
		return instances.get(appId);
	}

	private ClientHolder(int appId, Context context) {
		mServerList = new CopyOnWriteArrayList<ABServerInfo>();
		mClient = ABClientFactory.CreateClient(appId, context);
	}
	
	public ABServerInfo getServer(int id) {
		for (ABServerInfo server : mServerList) {
			if (server.getId() == id) {
				return server;
			}
		}
		return null;
	}
	
	/**
	 * With id 3, entry 3 is flagged connected and every other listed entry disconnected.
	 */
	public void setServerConnected(int id) {
		for (ABServerInfo server : mServerList) {
			if (server.getId() == id) {
				server.setIsConnected(true);
			}
			else server.setIsConnected(false);
		}
	}
	
	public IABClient getClient() {
		return mClient;
	}
	
	/**
	 * Returns the live list, not a copy; receivers add to and remove from it directly.
	 */
	public CopyOnWriteArrayList<ABServerInfo> getServerList() {
		return mServerList;
	}
}
