/*
 * Finds servers over UPnP with a CyberGarage ControlPoint, keeps only the devices whose reported
 * app id matches its own, and reports them to a weakly held callback. Start, Stop, Refresh and
 * RefreshDevice each run as AsyncTasks on the serial executor, so they execute one at a time in
 * call order and take turns with the m_state flag. The object is also the control point's device
 * listener: deviceAdded queries each new AirBorne device for its configuration and marks it
 * accepted or rejected. It also acts as the authenticator, sending Base64-encoded auth messages
 * through the device's control service.
 */
package com.obtazo.airborne.client.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.obtazo.airborne.client.network.AuthRequest;
import com.obtazo.airborne.client.network.AuthResponse;
import com.obtazo.airborne.client.network.AuthVerify;
import com.obtazo.airborne.client.network.AuthVerifyResponse;
import com.obtazo.airborne.client.network.ServerConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.UPnPStatus;
import org.cybergarage.upnp.device.DeviceChangeListener;

final class UPnPDiscoveryClient implements IDiscoveryClient, IAuthenticator, DeviceChangeListener 
{
	private static final String AirBorneDevice = "urn:schemas-upnp-org:device:AirBorne:1";
	private static final String AirBorneControlService = "urn:upnp-org:serviceId:ABControl";
	private static final String AirBorneGetConfiguration = "GetConfiguration";
	private static final String AirBorneAuthStart = "AuthStart";
	private static final String AirBorneAuthFinish = "AuthFinish";

	private int m_appId;
	private ControlPoint m_controlPoint;
	private State m_state;
	private WifiManager.MulticastLock m_multicastLock;
	private WeakReference<IDiscoveryCallback> m_callbacks;
	
	public UPnPDiscoveryClient(int appId, IDiscoveryCallback callbacks,	Context context) 
	{		
		UPnP.setEnable(9);		
		m_state = State.STOPPED;
		m_appId = appId;
		// The callback is held weakly so this client does not keep its owner alive, and both
		// deviceAdded and deviceRemoved check get() for null before using it.
		m_callbacks = new WeakReference<IDiscoveryCallback>(callbacks);
		m_controlPoint = new ControlPoint(context);
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		  m_multicastLock = wm.createMulticastLock("uPnP");
	}

	@Override
	public void Start() 
	{
		// Passes this as the listener, so the task registers this object's deviceAdded and
		// deviceRemoved with the control point.
		new StartAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this);
	}

	@Override
	public void Stop() 
	{		
		// Passes the same object, so StopAsync unregisters exactly the listener that StartAsync
		// registered.
		new StopAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this);

	}

	@Override
	public void Refresh() 
	{
		// Only sends a search; unlike RefreshDevice, it does not re-run deviceAdded on devices
		// already in the list.
		new RefreshAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void RefreshDevice() 
	{
		new RefreshDeviceAsync().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}
	
	@Override
	public void UpdateServer(int ServerId)
	{
		// Runs on the caller's thread, not through the serial executor, and does nothing while
		// stopped.
		if (m_state != State.STOPPED)
		{		
			m_controlPoint.updateDeviceByServerId(ServerId);
		}
	}
	
	@Override
	public void ClearDeviceList() 
	{
		m_controlPoint.clearDeviceList();
	}
	
	@Override
	public void RemoveServer(int ServerId)
	{
		m_controlPoint.removeDevice(ServerId);
	}

	@Override
	public void deviceAdded(Device dev) 
	{
		// Expired devices and devices of other types are ignored, and their add status is left
		// untouched.
		if ((!dev.isExpired()) && (dev.isDeviceType(AirBorneDevice))) 
		{	
			boolean result = false;
			int counter = 0;
			// Add status is 0 while the device is being checked, -1 after any failure or an app id
			// mismatch, and 1 once it is accepted.
			dev.setAddStatus(0);
			String addr;			
			try
			{
				URL url =  new URL(dev.getLocation());
				// The host part of the description URL becomes the server address; the port comes
				// later from GetConfiguration.
				addr = url.getHost();								
			}
			catch(MalformedURLException e)
			{		
				Log.e("uPnP", "Corrupted device: "+dev.getLocation(), e);
				dev.setAddStatus(-1);
				return;
			}
			Log.d("uPnP", "Device " + dev.getLocation() + "/" + dev.getFriendlyName() + " found.");
			Service service = dev.getService(AirBorneControlService);
			if (service == null)
			{
				Log.e("uPnP", "getService error!");
				dev.setAddStatus(-1);
				return;
			}
			Action action  = service.getAction(AirBorneGetConfiguration);
			if (action == null)
			{
				Log.e("uPnP", "getConfiguration error!");
				dev.setAddStatus(-1);
				return;
			}
			// Up to three attempts, each preceded by a one-second sleep, so a device that never
			// answers holds this thread for about three seconds; an exception counts as a failed
			// attempt.
			while ((!result) && (counter < 3)) 
			{
				counter++;
				try 
				{
					Thread.sleep(1000);
					result = action.postControlAction();
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}

			if (result) 
			{
				int appId = action.getArgumentIntegerValue("appId");
				int port = action.getArgumentIntegerValue("port");

				// Only a device reporting this client's own app id is passed to the callback; the
				// UDN is stored as the ServerConfig device name, which the auth methods use later
				// to find the device again.
				if (appId == m_appId) 
				{					
					Log.d("uPnP", "Device accepted!");
					dev.setAddStatus(1);
					IDiscoveryCallback cb = m_callbacks.get();
					if (cb != null)
					  cb.OnServer(new ServerConfig(dev.CreateServerId(), dev.getFriendlyName(), addr, port, dev.getUDN()));
				} 
				else {
					Log.d("uPnP", "Device denied! appid = " + appId);
					dev.setAddStatus(-1);
				}
			} 
			else 
			{
				// After three failed posts, the status of the last attempt is logged.
				UPnPStatus uPnPError = action.getStatus();
				Log.e("uPnP", Integer.toString(uPnPError.getCode()) + ": " + uPnPError.getDescription());
				dev.setAddStatus(-1);
			}
		}
	}

	@Override
	public void deviceRemoved(Device dev) 
	{
		if (dev.isDeviceType(AirBorneDevice)) 
		{
			Log.d("uPnP", "Device " + dev.getFriendlyName() + " removed.");
			IDiscoveryCallback cb;
			// The removal notice carries only a server id made by the same CreateServerId call
			// used on add, so the receiver can match it; name, address, port and device name are
			// left blank.
			cb = m_callbacks.get();
			if (cb != null)
				cb.OnServerDisappeared(new ServerConfig(dev.CreateServerId(), "", "", 0, ""));
		}
	}

	private enum State
	{
		STOPPED,
		STARTED,
	}

	/**
	 * Serialises the request, Base64-encodes it without line breaks into argument A and reads the
	 * result code R. Only AUTH_OK leads to decoding argument B into the response; any other code
	 * is passed through in an empty response, and a missing device, failed post, null parse or
	 * IOException gives AUTH_FAIL.
	 */
	@Override
	public AuthResponse AuthStart(ServerConfig server, AuthRequest authReq) 
	{
		AuthResponse ret = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();				
		try 
		{
			DataOutputStream dos = new DataOutputStream(baos);
			authReq.writeObject(dos);
			String strAuth = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
			Device device =  m_controlPoint.getDevice(server.getDeviceName());
			// A device that has left the list fails like any other transport failure.
			if (device == null)
				return new AuthResponse(null, null, AuthResponse.AUTH_FAIL);
			Service service = device.getService(AirBorneControlService);
			Action action = service.getAction(AirBorneAuthStart);
			action.setArgumentValue("A", strAuth);
			if (action.postControlAction()) 
			{
				int result = action.getArgument("R").getIntegerValue();
				if (result == AuthResponse.AUTH_OK) 
				{
					byte[] authResp = Base64.decode(action.getArgumentValue("B"), Base64.DEFAULT);						
					ByteArrayInputStream bais = new ByteArrayInputStream(authResp);
					try 
					{
						ret = AuthResponse.readObject(new DataInputStream(bais));
					} 
					finally 
					{
						bais.close();
					}
					if (ret == null) 
					{
						ret = new AuthResponse(null, null, AuthResponse.AUTH_FAIL);
					}
				} else 
				{
					ret = new AuthResponse(null, null, result);
				}
			}
			else
			{
				ret = new AuthResponse(null, null, AuthResponse.AUTH_FAIL);
			}
		} catch (IOException e) 
		{
			ret = new AuthResponse(null, null, AuthResponse.AUTH_FAIL);
		} 
		finally
		{
			try
			{
				baos.close();		        
			}
			catch (IOException e)
		    {		    	
				ret = new AuthResponse(null, null, AuthResponse.AUTH_FAIL);
		    }
		}		
		return ret;
	}

	/**
	 * Uses the same encoding as AuthStart through argument C and decodes argument D, but has no
	 * status code: a missing device, a failed post or an IOException makes it return null, so
	 * callers must treat null as failure.
	 */
	@Override
	public AuthVerifyResponse AuthFinish(ServerConfig server, AuthVerify msg) 
	{
		AuthVerifyResponse ret = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();				
		try 
		{
			DataOutputStream dos = new DataOutputStream(baos);
			msg.writeObject(dos);
			String strAuth = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
			Device device =  m_controlPoint.getDevice(server.getDeviceName());
			if (device == null)
				return null;
			Service service = device.getService(AirBorneControlService);
			Action action = service.getAction(AirBorneAuthFinish);
			action.setArgumentValue("C", strAuth);
			if (action.postControlAction()) 
			{		
				byte[] authResp = Base64.decode(action.getArgumentValue("D"), Base64.DEFAULT);						
				ByteArrayInputStream bais = new ByteArrayInputStream(authResp);
				try 
				{
					ret =	AuthVerifyResponse.readObject(new DataInputStream(bais));
					
				} 
				finally 
				{
					bais.close();
				}
			}
		} 
		catch (IOException e)
		{
		} 
		finally
		{
			try
			{
				baos.close();		        
			}
			catch (IOException e)
		    {		    	
				ret = null;
		    }
		}		
		return ret;
	}

	private class StartAsync extends AsyncTask<DeviceChangeListener, Void, Void> 
	{

		@Override
		protected Void doInBackground(DeviceChangeListener... params) {

			// The listener is registered before the control point starts. If start fails, the
			// listener is removed and the multicast lock released again, and the state stays
			// STOPPED.
			if (m_state != State.STARTED) 
			{				
				// The multicast lock is taken before the control point starts so that the device
				// can receive multicast discovery traffic.
				m_multicastLock.acquire();
				m_controlPoint.addDeviceChangeListener(params[0]);
				if (m_controlPoint.start()) 
				{
					Log.d("uPnP", "Control point started.");
					m_state = State.STARTED;
				} 
				else 
				{											
					m_controlPoint.stop();					
					m_controlPoint.removeDeviceChangeListener(params[0]);										
					m_multicastLock.release();
				}
			}
			
			return null;
		}
	}

	private class StopAsync extends AsyncTask<DeviceChangeListener, Void, Void>
	{
		@Override
		protected Void doInBackground(DeviceChangeListener... params) 
		{
			// Undoes a successful start in reverse order: stop, unregister, release the lock.
			// Calling Stop while already stopped does nothing, so a second Stop does not release
			// the lock again.
			if (m_state != State.STOPPED) 
			{				
				m_controlPoint.stop();
				m_controlPoint.removeDeviceChangeListener(params[0]);
				m_multicastLock.release();				
				m_state = State.STOPPED;
				Log.d("uPnP", "Control point stoped.");
			}
			return null;
		}
	}

	private class RefreshAsync extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			if (m_state != State.STOPPED) 
			{			
				m_controlPoint.search(AirBorneDevice);				
			}
			return null;
		}		
	}

	private class RefreshDeviceAsync extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Searches, drops expired devices and then re-runs deviceAdded on every remaining
			// device, so known servers are checked again and reported to the callback again, each
			// costing up to the three retry seconds on this thread.
			if (m_state != State.STOPPED) 
			{						
			    m_controlPoint.search(AirBorneDevice);
			    m_controlPoint.removeExpiredDevices();
			    DeviceList devices =  m_controlPoint.getDeviceList();
			    for(int i = 0; i < devices.size(); i++)
			    {
			    	deviceAdded(devices.getDevice(i));
			    }
			}
			return null;
		}		
	}

	@Override
	public IAuthenticator getAuthenticator() 
	{
		// The same object serves as the authenticator because it holds the control point whose
		// devices receive the auth actions.
		return this;
	}
}
