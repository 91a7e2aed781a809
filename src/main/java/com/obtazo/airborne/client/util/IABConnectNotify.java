/*
 * Callbacks for a server's connection state, each given the server id taken from the connection
 * broadcast.
 */
package com.obtazo.airborne.client.util;

public interface IABConnectNotify
{
	void onConnect(int serverId);
	void onDisconnect(int serverId);
	void onConnectError(int serverId);
	void onAuthenticationNeeded(int serverId);

	void onHeartBeatTimeout(int serverId);
}
