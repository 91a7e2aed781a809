/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

/**
 * Told when the control point adds a device or drops one (lease ran out, removed, ...).
 */
public interface DeviceChangeListener
{
	void deviceAdded(Device dev);

	void deviceRemoved(Device dev);
}
