/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A root device read from its description (the LOCATION of an SSDP answer), with the services
 * its serviceList names. It stays valid for the lease (CACHE-CONTROL max-age) since its last
 * renewal.
 */
public class Device
{
	private static final int TIMEOUT = 5000;

	private String mLocation;
	private String mDeviceType;
	private String mFriendlyName;
	private String mUDN;
	private List<Service> mServices = new ArrayList<Service>();
	private int mAddStatus;
	private long mLeaseMillis;
	private long mRenewedAt;

	/**
	 * Fetches the device description at location and the SCPD of each of its services. Relative
	 * URLs resolve against URLBase, or against location when there is none.
	 */
	static Device load(String location) throws Exception
	{
		Element root = fetch(new URL(location));
		String urlBase = childText(root, "URLBase");
		URL base = new URL(urlBase.length() > 0 ? urlBase : location);
		Element desc = child(root, "device");
		if (desc == null)
			throw new IOException("No device in " + location);

		Device dev = new Device();
		dev.mLocation = location;
		dev.mDeviceType = childText(desc, "deviceType");
		dev.mFriendlyName = childText(desc, "friendlyName");
		dev.mUDN = childText(desc, "UDN");
		Element serviceList = child(desc, "serviceList");
		if (serviceList != null)
		{
			for (Element s : children(serviceList, "service"))
			{
				URL scpd = new URL(base, childText(s, "SCPDURL"));
				URL control = new URL(base, childText(s, "controlURL"));
				dev.mServices.add(new Service(childText(s, "serviceType"), childText(s, "serviceId"), control, fetch(scpd)));
			}
		}
		return dev;
	}

	private Device()
	{
	}

	void renew(int maxAgeSeconds)
	{
		mLeaseMillis = maxAgeSeconds * 1000L;
		mRenewedAt = System.currentTimeMillis();
	}

	void renew()
	{
		mRenewedAt = System.currentTimeMillis();
	}

	long getLeaseMillis()
	{
		return mLeaseMillis;
	}

	public boolean isExpired()
	{
		return System.currentTimeMillis() > mRenewedAt + mLeaseMillis;
	}

	public boolean isDeviceType(String type)
	{
		return type.equals(mDeviceType);
	}

	public String getLocation()
	{
		return mLocation;
	}

	public String getFriendlyName()
	{
		return mFriendlyName;
	}

	public String getUDN()
	{
		return mUDN;
	}

	/**
	 * The service with this serviceId (or serviceType), null when the device has none.
	 */
	public Service getService(String serviceId)
	{
		for (Service s : mServices)
		{
			if (serviceId.equals(s.mServiceId) || serviceId.equals(s.mServiceType))
				return s;
		}
		return null;
	}

	/**
	 * Where the caller's acceptance check stands: 0 checking, 1 accepted, -1 rejected.
	 */
	public void setAddStatus(int status)
	{
		mAddStatus = status;
	}

	/**
	 * A stable non-negative id from the UDN: the same device always gets the same id.
	 */
	public int CreateServerId()
	{
		return mUDN.hashCode() & 0x7fffffff;
	}

	@Override
	public String toString()
	{
		return mFriendlyName + " (" + mUDN + ", " + mLocation + ", add status " + mAddStatus + ")";
	}

	// ---- XML over HTTP -----------------------------------------------------------------------

	static Element fetch(URL url) throws Exception
	{
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setConnectTimeout(TIMEOUT);
		c.setReadTimeout(TIMEOUT);
		try
		{
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
			return parse(c.getInputStream());
		}
		finally
		{
			c.disconnect();
		}
	}

	static Element parse(InputStream in) throws Exception
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			return factory.newDocumentBuilder().parse(in).getDocumentElement();
		}
		finally
		{
			in.close();
		}
	}

	static String localName(Node node)
	{
		String name = node.getLocalName();
		return name != null ? name : node.getNodeName();
	}

	static List<Element> children(Element parent, String name)
	{
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(localName(n))))
				list.add((Element) n);
		}
		return list;
	}

	static Element child(Element parent, String name)
	{
		List<Element> list = children(parent, name);
		return list.isEmpty() ? null : list.get(0);
	}

	static String childText(Element parent, String name)
	{
		Element e = child(parent, name);
		return e == null ? "" : e.getTextContent().trim();
	}
}
