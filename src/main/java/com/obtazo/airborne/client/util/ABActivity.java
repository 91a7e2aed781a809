package com.obtazo.airborne.client.util;

import android.app.Activity;
import android.os.Bundle;

import com.obtazo.airborne.client.IABClient;

public abstract class ABActivity extends Activity implements IABConnectNotify
{
	/**
	 * Gets the application ID of this activity
	 * @return
	 * 			Application ID
	 */
	protected abstract int getAppId();
	/**
	 * Gets the IABClient instance associated with this activity
	 * @return IABClient instance
	 */
	protected final IABClient getClient() {
		// Returns the one client shared by every screen that uses the same app ID.
		return ClientHolder.getInstance(getAppId(), getApplicationContext()).getClient();
	}
	
	private ABConnectReceiver mReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creating the holder here, with the application context, lets later lookups that pass a
		// null context find it, such as the server list adapter's.
		ClientHolder.getInstance(getAppId(), getApplicationContext());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onPause() {

		/* Since notification is handled by the event receiver, it's important you un-register this 
		 * the UI is not active */
		mReceiver.unregister(getBaseContext());

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mReceiver == null) {
			// Created once and reused, so each resume registers the same instance that the
			// matching pause unregisters.
			mReceiver = new ABConnectReceiver(getAppId(), this);
		}
				
		/* We always register to the receiver everytime this UI comes back to life*/
		mReceiver.register(getBaseContext());
	}

	@Override
	public void onConnect(int id) {

	}

	@Override
	public void onConnectError(int id) {

	}

	@Override
	public void onDisconnect(int id) {

	}
	
	@Override
	public void onAuthenticationNeeded(int id) {

	}
}
