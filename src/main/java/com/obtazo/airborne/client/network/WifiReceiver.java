package com.obtazo.airborne.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Hands each Wi-Fi network state change to its listener. The state broadcast is sticky, so the
 * current state arrives right after register.
 */
public class WifiReceiver extends BroadcastReceiver
{
	public interface WifiStateListener
	{
		void onStateChanged(NetworkInfo.State state);
	}

	private WifiStateListener mListener;

	public WifiReceiver(WifiStateListener listener)
	{
		mListener = listener;
	}

	public void register(Context context)
	{
		context.registerReceiver(this, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	public void unregister(Context context)
	{
		context.unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		if (info != null)
			mListener.onStateChanged(info.getState());
	}
}
