package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

/**
 * A broadcast receiver that can relay IABClient discovery server event to UI thread.
 */
public final class ABDiscoveryReceiver extends BroadcastReceiver
{
	/**
	 * Held weakly so the listening activity can be collected while still registered; later
	 * broadcasts are then dropped.
	 */
	private WeakReference<IABDiscoveryNotify> mNotify;
	private int mAppId;
	
	/**
	 * Creates an instance of the ABDiscoveryReceiver
	 * @param appId
	 * 			Application id
	 * @param notify
	 * 			Instance to receive callback
	 */
	public ABDiscoveryReceiver(int appId, IABDiscoveryNotify notify) {
		if (notify == null) throw new NullPointerException();
		mAppId = appId;
		mNotify = new WeakReference<IABDiscoveryNotify>(notify);
	}
	
	/**
	 * Registers the broadcast receiver to a context
	 * @param context
	 * 			Context to be registered.
	 */
	public void register(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(this, IABClient.SERVER_FILTER);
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
		IABDiscoveryNotify notify = mNotify.get();
		/* Only process when there's listeners */
		if (notify == null) return;

		String action = intent.getAction();
		if (action == "com.obtazo.airborne.client.notify.ON_SERVER") {
			ABServerInfo server = (ABServerInfo)intent.getSerializableExtra("com.obtazo.airborne.client.server");
			// addIfAbsent compares with equals, so a server already in the shared list is not
			// reported to the UI again.
			if (server != null && ClientHolder.getInstance(mAppId, context).getServerList().addIfAbsent(server)) {
				notify.onServer(server);
			}
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_SERVER_LOST") {
			// A missing id defaults to 0 here, not -1 as in the other receivers, so it matches a
			// listed server whose id is 0.
			int id = intent.getIntExtra("id", 0);
			// Only the first server with a matching id is removed and reported; an unknown id does
			// nothing.
			for (int i = 0; i < ClientHolder.getInstance(mAppId, context).getServerList().size(); i++) {
				ABServerInfo info = ClientHolder.getInstance(mAppId, context).getServerList().get(i);
				if (info != null && info.getId() == id) {
					ClientHolder.getInstance(mAppId, context).getServerList().remove(i);
					notify.onServerLost(id);
					break;
				}
			}
		}
	}

}
