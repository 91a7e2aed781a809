/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

import java.util.ArrayList;

/**
 * A snapshot of the control point's devices.
 */
public class DeviceList extends ArrayList<Device>
{
	public Device getDevice(int n)
	{
		return get(n);
	}
}
