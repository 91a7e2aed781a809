/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

import java.net.URL;

import org.w3c.dom.Element;

/**
 * A service of a device: its type, id, control URL and the actions its SCPD declares.
 */
public class Service
{
	final String mServiceType;
	final String mServiceId;
	final URL mControlURL;
	private final Element mScpd;

	Service(String serviceType, String serviceId, URL controlURL, Element scpd)
	{
		mServiceType = serviceType;
		mServiceId = serviceId;
		mControlURL = controlURL;
		mScpd = scpd;
	}

	/**
	 * A fresh Action for each call, so callers on different threads do not share argument
	 * values. Null when the SCPD declares no action of that name.
	 */
	public Action getAction(String name)
	{
		Element actionList = Device.child(mScpd, "actionList");
		if (actionList == null)
			return null;
		for (Element a : Device.children(actionList, "action"))
		{
			if (!name.equals(Device.childText(a, "name")))
				continue;
			Action action = new Action(this, name);
			Element argumentList = Device.child(a, "argumentList");
			if (argumentList != null)
			{
				for (Element arg : Device.children(argumentList, "argument"))
				{
					boolean in = "in".equalsIgnoreCase(Device.childText(arg, "direction"));
					action.mArguments.add(new Argument(Device.childText(arg, "name"), in));
				}
			}
			return action;
		}
		return null;
	}
}
