/*
 * Controls a discovery session and its server list, and exposes the authenticator tied to it.
 */
package com.obtazo.airborne.client.discovery;

public interface IDiscoveryClient 
{
	void Start();
	void Stop();
	void Refresh();
	void RefreshDevice();
	void UpdateServer(int serverId);
	void ClearDeviceList();
	void RemoveServer(int serverId);

	IAuthenticator getAuthenticator();
	
	
}
