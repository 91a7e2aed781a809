package com.obtazo.airborne.client.util;

import android.content.Context;

import com.obtazo.airborne.client.ABServerInfo;

public abstract class ABDiscoveryFragmentActivity extends ABFragmentActivity implements IABDiscoveryNotify
{
	private ABDiscoveryReceiver mReceiver;

	@Override
	protected void onPause() {
		// The application context is used so a holder created by this lookup does not hold on to
		// this activity.
		Context appContext = getApplicationContext();
		/* Regardless if there's connected client or not, we no longer want discovery to happen if UI is not active */
		ClientHolder.getInstance(getAppId(), appContext).getClient().StopDiscovery();

		/* Since notification is handled by the event receiver, it's important you un-register this 
		 * the UI is not active */
		mReceiver.unregister(getBaseContext());

		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Context appContext = getApplicationContext();
		
		if (mReceiver == null) {
			// Created once, so pause and resume always work on the same receiver instance.
			mReceiver = new ABDiscoveryReceiver(getAppId(), this);
		}
				
		/* We always register to the receiver everytime this UI comes back to life*/
		mReceiver.register(getBaseContext());

		// Discovery starts only after registration, so early results reach this receiver.
		ClientHolder.getInstance(getAppId(), appContext).getClient().StartDiscovery();
	}

	@Override
	public void onServer(ABServerInfo info) {

	}

	@Override
	public void onServerLost(int id) {

	}
}
