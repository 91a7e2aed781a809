package com.obtazo.airborne.client.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.IABClient;

import java.lang.ref.WeakReference;

/**
 * A broadcast receiver that can relay IABClient messages to UI thread.
 */
public final class ABMessageReceiver extends BroadcastReceiver
{
	/**
	 * Held weakly so a registered receiver does not keep the listener alive; once it is collected,
	 * messages are dropped.
	 */
	private WeakReference<IABMessageNotify> mNotify;
	
	/**
	 * Creates an instance of the ABMessageReceiver
	 * @param notify
	 * 			Instance to receive callback
	 */
	public ABMessageReceiver(IABMessageNotify notify) {
		if (notify == null) throw new NullPointerException();
		mNotify = new WeakReference<IABMessageNotify>(notify);
	}
	
	/**
	 * Registers the broadcast receiver to a context
	 * @param context
	 * 			Context to be registered
	 */
	public void register(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(this, IABClient.MESSAGE_FILTER);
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
		IABMessageNotify notify = mNotify.get();
		/* Only process when there's listeners */
		if (notify == null) return;
		String action = intent.getAction();
		// Every message must name its server; an intent without a "server" extra is dropped before
		// its action is checked.
		int serverId = intent.getIntExtra("server", -1);
		if (serverId == -1) return;
		if (action == "com.obtazo.airborne.client.notify.ON_MSG_TEXT") {
			notify.onTextMessage(serverId, intent.getIntExtra("id", -1), intent.getStringExtra("text"));
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_MSG_PROGRESS") {
			// Missing numeric extras arrive as 0 or false, missing ids as -1, and missing text,
			// name, mimetype or data as null, so listeners must accept those values.
			notify.onProgressMessage(serverId, intent.getIntExtra("id", -1), intent.getLongExtra("min", 0), intent.getLongExtra("max", 0), intent.getLongExtra("progress", 0));
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP") {
			// The id passed on for app check and app start comes from the "neroid" extra, not
			// "id".
			notify.onApplicationChecked(serverId, intent.getIntExtra("neroid", -1), intent.getBooleanExtra("result", false));
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_MSG_STARTAPP") {
			notify.onApplicationStarted(serverId, intent.getIntExtra("neroid", -1), intent.getBooleanExtra("started", false), intent.getIntExtra("result", -1));
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ") {
			notify.onTransferRequest(serverId, intent.getIntExtra("id", -1), intent.getStringExtra("name"), intent.getStringExtra("mimetype"), intent.getLongExtra("size", 0));
		}
		else if (action == "com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA") {
			notify.onTransferData(serverId, intent.getIntExtra("id", -1), intent.getLongExtra("offset", 0), intent.getIntExtra("size", 0), intent.getByteArrayExtra("data"));
		}
	}

}
