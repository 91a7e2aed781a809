/*
 * Serializable description of one server endpoint: numeric id, instance name, host, port and
 * device name, all set once by the constructor and only read afterwards through final getters.
 */
package com.obtazo.airborne.client.network;

import java.io.Serializable;

public class ServerConfig implements Serializable {
	private static final long serialVersionUID = -8291221201223702258L;
	private int m_id;
	private String m_host;
	private String m_instanceName;
	private int m_port;
	private String mDeviceName;

	public ServerConfig(int id, String nam, String host, int port, String deviceName){
		m_id = id;
		m_instanceName = nam;
		m_port = port;
		m_host = host;	
		mDeviceName = deviceName;
	}

	public String toString(){ 
		// Id is written in lowercase hex with no space before "H", e.g. id 255, host "h", port 80,
		// name "x" gives "ID=0xffH=h:80 I=x".
		return "ID=0x"+Integer.toString(m_id, 16) + "H=" + m_host + ":" + Integer.toString(m_port) + " I=" + m_instanceName;
	}
	
	public final String getDeviceName()
	{
		return mDeviceName;
	}
	
	public final String getHost() {
		return m_host;
	}

	public final int getId() {
		return m_id;
	}

	public final String getInstanceName() {
		return m_instanceName;
	}

	public final int getPort() {
		return m_port;
	}
}
