/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

import java.util.Set;
import java.util.TreeSet;

/**
 * Process-wide options of the UPnP stack. This control point only records them (ControlPoint
 * logs them when it starts): it always searches by unicast IPv4 to the configured targets.
 */
public class UPnP
{
	static final Set<Integer> ENABLED = new TreeSet<Integer>();

	public static void setEnable(int value)
	{
		synchronized (ENABLED)
		{
			ENABLED.add(value);
		}
	}
}
