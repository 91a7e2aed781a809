/*
 * Receives a ServerConfig whenever a server is found or disappears.
 */
package com.obtazo.airborne.client.discovery;

import com.obtazo.airborne.client.network.ServerConfig;

public interface IDiscoveryCallback 
{
	void OnServer(ServerConfig server);
	void OnServerDisappeared(ServerConfig server);
}
