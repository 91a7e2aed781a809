/*
 * Callbacks for a newly found server and for a lost server given by id.
 */
package com.obtazo.airborne.client.util;

import com.obtazo.airborne.client.ABServerInfo;

public interface IABDiscoveryNotify
{
	void onServer(ABServerInfo server);
	void onServerLost(int serverId);
}
