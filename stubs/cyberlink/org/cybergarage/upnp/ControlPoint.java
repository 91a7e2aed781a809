/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

import android.content.Context;

import org.apache.log4j.Logger;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.util.CLLoggerManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A UPnP control point that searches by unicast SSDP only: M-SEARCH goes by UDP to each host:port
 * of the system property cybergarage.ssdp.targets (read at each search, default 127.0.0.1:1900),
 * never to the multicast group. Each answer's LOCATION is fetched (description, then SCPDs) and
 * the device is added, or renewed for its CACHE-CONTROL max-age when already known at that
 * LOCATION (at another one, the device is loaded anew from there). As there are
 * no multicast NOTIFY announcements to renew leases, a monitor thread searches again at least
 * every 30 s and within half of the shortest lease, and drops devices whose lease ran out.
 */
public class ControlPoint
{
	public static final String TARGETS_PROPERTY = "cybergarage.ssdp.targets";
	private static final String DEFAULT_TARGETS = "127.0.0.1:1900";
	private static final String ROOT_DEVICE = "upnp:rootdevice";
	private static final int DEFAULT_MAX_AGE = 1800;
	private static final long MAX_SEARCH_INTERVAL = 30000;
	private static final Pattern MAX_AGE = Pattern.compile("max-age\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

	private static Logger sLogger;

	private final List<Device> mDevices = new ArrayList<Device>();
	private final List<DeviceChangeListener> mListeners = new CopyOnWriteArrayList<DeviceChangeListener>();
	private DatagramSocket mSocket;
	private Thread mMonitor;

	public ControlPoint(Context context)
	{
		sLogger = CLLoggerManager.getInst(ControlPoint.class, context);
	}

	static void log(String message)
	{
		if (sLogger != null)
			sLogger.info(message);
	}

	public void addDeviceChangeListener(DeviceChangeListener listener)
	{
		mListeners.add(listener);
	}

	public void removeDeviceChangeListener(DeviceChangeListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Opens the SSDP socket, starts the answer and lease threads and searches for root devices.
	 * False when the socket cannot be opened.
	 */
	public synchronized boolean start()
	{
		if (mSocket != null)
			return true;
		final DatagramSocket socket;
		try
		{
			socket = new DatagramSocket();
		}
		catch (SocketException e)
		{
			log("SSDP socket failed: " + e);
			return false;
		}
		mSocket = socket;
		synchronized (UPnP.ENABLED)
		{
			log("Control point started on UDP port " + socket.getLocalPort() + ", options " + UPnP.ENABLED);
		}
		new Thread("SSDP answers")
		{
			@Override
			public void run()
			{
				byte[] buf = new byte[4096];
				while (!socket.isClosed())
				{
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					try
					{
						socket.receive(packet);
						onAnswer(new String(packet.getData(), 0, packet.getLength(), "UTF-8"));
					}
					catch (Exception e)
					{
						if (!socket.isClosed())
							log("SSDP answer failed: " + e);
					}
				}
			}
		}.start();
		mMonitor = new Thread("UPnP leases")
		{
			@Override
			public void run()
			{
				long lastSearch = System.currentTimeMillis();
				while (!isInterrupted())
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						return;
					}
					removeExpiredDevices();
					if (System.currentTimeMillis() >= lastSearch + searchInterval())
					{
						search(ROOT_DEVICE);
						lastSearch = System.currentTimeMillis();
					}
				}
			}
		};
		mMonitor.start();
		search(ROOT_DEVICE);
		return true;
	}

	/**
	 * Closes the socket and ends both threads. Known devices are kept.
	 */
	public synchronized boolean stop()
	{
		if (mSocket != null)
		{
			mSocket.close();
			mSocket = null;
			mMonitor.interrupt();
			mMonitor = null;
			log("Control point stopped.");
		}
		return true;
	}

	/**
	 * Sends M-SEARCH for the search target to every configured target. Answers arrive on the
	 * answer thread.
	 */
	public void search(String target)
	{
		DatagramSocket socket;
		synchronized (this)
		{
			socket = mSocket;
		}
		if (socket == null)
			return;
		String targets = System.getProperty(TARGETS_PROPERTY, DEFAULT_TARGETS);
		for (String hostPort : targets.split(","))
		{
			hostPort = hostPort.trim();
			int colon = hostPort.lastIndexOf(':');
			if (colon <= 0)
				continue;
			String msg = "M-SEARCH * HTTP/1.1\r\n"
					+ "HOST: " + hostPort + "\r\n"
					+ "MAN: \"ssdp:discover\"\r\n"
					+ "MX: 1\r\n"
					+ "ST: " + target + "\r\n"
					+ "\r\n";
			try
			{
				byte[] data = msg.getBytes("UTF-8");
				InetSocketAddress to = new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
				socket.send(new DatagramPacket(data, data.length, to));
				log("M-SEARCH " + target + " sent to " + hostPort);
			}
			catch (Exception e)
			{
				log("M-SEARCH to " + hostPort + " failed: " + e);
			}
		}
	}

	/**
	 * Handles one SSDP answer: renews a known device, or loads and adds a new one.
	 */
	private void onAnswer(String answer) throws Exception
	{
		String[] lines = answer.split("\r\n");
		if (!lines[0].startsWith("HTTP/1.1 200"))
			return;
		Map<String, String> headers = new HashMap<String, String>();
		for (int i = 1; i < lines.length; i++)
		{
			int colon = lines[i].indexOf(':');
			if (colon > 0)
				headers.put(lines[i].substring(0, colon).trim().toUpperCase(), lines[i].substring(colon + 1).trim());
		}
		String location = headers.get("LOCATION");
		if (location == null)
			return;
		int maxAge = DEFAULT_MAX_AGE;
		Matcher m = MAX_AGE.matcher(headers.containsKey("CACHE-CONTROL") ? headers.get("CACHE-CONTROL") : "");
		if (m.find())
			maxAge = Integer.parseInt(m.group(1));
		String usn = headers.containsKey("USN") ? headers.get("USN") : "";
		String udn = usn.contains("::") ? usn.substring(0, usn.indexOf("::")) : usn;

		synchronized (mDevices)
		{
			Device known = udn.length() > 0 ? find(udn) : null;
			if (known != null && known.getLocation().equals(location))
			{
				known.renew(maxAge);
				return;
			}
		}
		Device dev = Device.load(location);
		dev.renew(maxAge);
		synchronized (mDevices)
		{
			Device known = find(dev.getUDN());
			if (known != null)
			{
				// A known device at a new LOCATION was restarted (or one at the same LOCATION was
				// loaded meanwhile): the description just loaded takes the old one's place.
				mDevices.set(mDevices.indexOf(known), dev);
				log("Device refreshed: " + dev);
				return;
			}
			mDevices.add(dev);
		}
		log("Device added: " + dev);
		for (DeviceChangeListener listener : mListeners)
			listener.deviceAdded(dev);
	}

	private Device find(String udn)
	{
		for (Device dev : mDevices)
		{
			if (udn.equals(dev.getUDN()))
				return dev;
		}
		return null;
	}

	private long searchInterval()
	{
		long interval = MAX_SEARCH_INTERVAL;
		synchronized (mDevices)
		{
			for (Device dev : mDevices)
				interval = Math.min(interval, dev.getLeaseMillis() / 2);
		}
		return Math.max(interval, 1000);
	}

	public Device getDevice(String udn)
	{
		synchronized (mDevices)
		{
			return find(udn);
		}
	}

	public DeviceList getDeviceList()
	{
		DeviceList list = new DeviceList();
		synchronized (mDevices)
		{
			list.addAll(mDevices);
		}
		return list;
	}

	/**
	 * Drops every device whose lease ran out and tells the listeners.
	 */
	public void removeExpiredDevices()
	{
		List<Device> expired = new ArrayList<Device>();
		synchronized (mDevices)
		{
			for (Device dev : mDevices)
			{
				if (dev.isExpired())
					expired.add(dev);
			}
			mDevices.removeAll(expired);
		}
		for (Device dev : expired)
			removed(dev, "lease ran out");
	}

	/**
	 * Renews the lease of the device with that server id (Device.CreateServerId), as an
	 * announcement of it would.
	 */
	public void updateDeviceByServerId(int serverId)
	{
		synchronized (mDevices)
		{
			for (Device dev : mDevices)
			{
				if (dev.CreateServerId() == serverId)
					dev.renew();
			}
		}
	}

	/**
	 * Drops the device with that server id and tells the listeners.
	 */
	public void removeDevice(int serverId)
	{
		List<Device> gone = new ArrayList<Device>();
		synchronized (mDevices)
		{
			for (Device dev : mDevices)
			{
				if (dev.CreateServerId() == serverId)
					gone.add(dev);
			}
			mDevices.removeAll(gone);
		}
		for (Device dev : gone)
			removed(dev, "removed");
	}

	/**
	 * Forgets all devices without telling the listeners (the caller has cleared its own list);
	 * the next search adds them again.
	 */
	public void clearDeviceList()
	{
		synchronized (mDevices)
		{
			mDevices.clear();
		}
		log("Device list cleared.");
	}

	private void removed(Device dev, String why)
	{
		log("Device " + why + ": " + dev);
		for (DeviceChangeListener listener : mListeners)
			listener.deviceRemoved(dev);
	}
}
