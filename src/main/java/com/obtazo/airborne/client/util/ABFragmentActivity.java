package com.obtazo.airborne.client.util;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.obtazo.airborne.client.IABClient;

public abstract class ABFragmentActivity extends FragmentActivity implements IABConnectNotify
{
	/**
	 * Gets the application ID of this activity
	 * @return Application ID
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
		// Ensures the holder exists with a real context before any null-context lookup, such as
		// the server list adapter's.
		ClientHolder.getInstance(getAppId(), getApplicationContext());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onPause() {
		// Must match the register in onResume, which runs on every resume; otherwise the listener
		// keeps getting events while not visible.
		mReceiver.unregister(getBaseContext());
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mReceiver == null) {
			// Created once and reused, so each pause unregisters the instance the last resume
			// registered.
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
