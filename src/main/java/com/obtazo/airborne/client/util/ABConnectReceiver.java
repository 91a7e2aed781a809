package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

/**
 * A broadcast receiver that can relay IABClient connect/disconnect event to UI thread.
 */
public final class ABConnectReceiver extends BroadcastReceiver
{
	/**
	 * Held weakly so a registered receiver does not keep a finished activity alive; once it is
	 * collected, broadcasts are ignored.
	 */
	private WeakReference<IABConnectNotify> mNotify;
	private int mAppId;
	
	/**
	 * Creates an instance of the ABConnectReceiver
	 * @param appId
	 * 			Application id
	 * @param notify
	 * 			Instance to receive callback
	 */
	public ABConnectReceiver(int appId, IABConnectNotify notify) {
		// Fails at construction rather than on the first broadcast.
		if (notify == null) throw new NullPointerException();
		mAppId = appId;
		mNotify = new WeakReference<IABConnectNotify>(notify);
	}
	
	/**
	 * Registers the broadcast receiver to a context
	 * @param context
	 * 			Context to be registered
	 */
	public void register(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(this, IABClient.CONNECTION_FILTER);
	}
	
	/**
	 * UnRegisters the broadcast receiver to a context
	 * @param context
	 * 			Context to be unregistered
	 */
	public void unregister(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		IABConnectNotify notify = mNotify.get();
		/* Only process when there's listeners */
		if (notify == null) return;

		String action = intent.getAction();
		if (action == "com.obtazo.airborne.client.notify.ON_CONNECT") {
			int id = intent.getIntExtra("id", -1);
			// An intent without an "id" extra gives -1 and is dropped for connect and disconnect;
			// the error, auth and heartbeat cases below pass -1 on to the listener.
			if (id != -1) {
				// Marks only this server as connected and every other known server as
				// disconnected.
				ClientHolder.getInstance(mAppId, context).setServerConnected(id);
				notify.onConnect(id);
			}
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_DISCONNECT") {
			int id = intent.getIntExtra("id", -1);
			if (id != -1) {
				// The server may not be in the list; the listener is still told of the disconnect.
				ABServerInfo info = ClientHolder.getInstance(mAppId, context).getServer(id);
				if (info != null) {
					info.setIsConnected(false);
				}
				notify.onDisconnect(id);
			}
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_CONNECT_ERROR") {
			int id = intent.getIntExtra("id", -1);
			notify.onConnectError(id);
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_AUTH_NEEDED") {
			int id = intent.getIntExtra("id", -1);
			notify.onAuthenticationNeeded(id);
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT") {
			int id = intent.getIntExtra("id", -1);
			notify.onHeartBeatTimeout(id);
		}
	}

}
