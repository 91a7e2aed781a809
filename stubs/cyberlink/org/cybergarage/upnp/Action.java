/*
 * Stands in for the CyberLink UPnP library (org.cybergarage.upnp), which is not served by any
 * package registry. Written from the UPnP Device Architecture 1.0 and this project's callers.
 */
package org.cybergarage.upnp;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A control action: in-arguments are set, postControlAction invokes it with a SOAP POST to the
 * service's control URL, and the out-arguments of the response (or the UPnPError of a fault) are
 * read back.
 */
public class Action
{
	private static final int TIMEOUT = 10000;

	private final Service mService;
	private final String mName;
	final List<Argument> mArguments = new ArrayList<Argument>();
	private UPnPStatus mStatus = new UPnPStatus(0, "");

	Action(Service service, String name)
	{
		mService = service;
		mName = name;
	}

	public Argument getArgument(String name)
	{
		for (Argument arg : mArguments)
		{
			if (arg.mName.equals(name))
				return arg;
		}
		return null;
	}

	public void setArgumentValue(String name, String value)
	{
		Argument arg = getArgument(name);
		if (arg != null)
			arg.mValue = value;
	}

	public String getArgumentValue(String name)
	{
		Argument arg = getArgument(name);
		return arg == null ? "" : arg.mValue;
	}

	public int getArgumentIntegerValue(String name)
	{
		Argument arg = getArgument(name);
		return arg == null ? 0 : arg.getIntegerValue();
	}

	public UPnPStatus getStatus()
	{
		return mStatus;
	}

	/**
	 * Sends the in-arguments in SCPD order. True when the device answered 200 with the action's
	 * response; false on a SOAP fault (getStatus has the UPnPError) or a transport failure.
	 */
	public boolean postControlAction()
	{
		String serviceType = mService.mServiceType;
		StringBuilder body = new StringBuilder();
		body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n")
			.append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
			.append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
			.append("<s:Body><u:").append(mName).append(" xmlns:u=\"").append(escape(serviceType)).append("\">");
		for (Argument arg : mArguments)
		{
			if (arg.mIn)
				body.append('<').append(arg.mName).append('>').append(escape(arg.mValue)).append("</").append(arg.mName).append('>');
		}
		body.append("</u:").append(mName).append("></s:Body></s:Envelope>\r\n");

		HttpURLConnection c = null;
		try
		{
			byte[] data = body.toString().getBytes("UTF-8");
			c = (HttpURLConnection) mService.mControlURL.openConnection();
			c.setConnectTimeout(TIMEOUT);
			c.setReadTimeout(TIMEOUT);
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setFixedLengthStreamingMode(data.length);
			c.setRequestProperty("CONTENT-TYPE", "text/xml; charset=\"utf-8\"");
			c.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + mName + "\"");
			OutputStream out = c.getOutputStream();
			out.write(data);
			out.close();

			int code = c.getResponseCode();
			InputStream in = code == HttpURLConnection.HTTP_OK ? c.getInputStream() : c.getErrorStream();
			if (in == null)
			{
				mStatus = new UPnPStatus(code, "HTTP " + code);
				return false;
			}
			Element envelope = Device.parse(in);
			Element soapBody = Device.child(envelope, "Body");
			Element result = soapBody == null ? null : Device.child(soapBody, null);
			if (code == HttpURLConnection.HTTP_OK && result != null && (mName + "Response").equals(Device.localName(result)))
			{
				for (Element out1 : Device.children(result, null))
				{
					Argument arg = getArgument(Device.localName(out1));
					if (arg != null && !arg.mIn)
						arg.mValue = out1.getTextContent();
				}
				mStatus = new UPnPStatus(0, "");
				return true;
			}
			Element detail = result == null ? null : Device.child(result, "detail");
			Element error = detail == null ? null : Device.child(detail, "UPnPError");
			if (error != null)
				mStatus = new UPnPStatus(Argument.parse(Device.childText(error, "errorCode")), Device.childText(error, "errorDescription"));
			else
				mStatus = new UPnPStatus(code, "HTTP " + code);
		}
		catch (Exception e)
		{
			mStatus = new UPnPStatus(-1, e.toString());
		}
		finally
		{
			if (c != null)
				c.disconnect();
		}
		ControlPoint.log("Action " + mName + " failed: " + mStatus.getCode() + " " + mStatus.getDescription());
		return false;
	}

	private static String escape(String s)
	{
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
