package com.obtazo.airborne.client.util;

import com.obtazo.airborne.client.ABServerInfo;

public abstract class ABDiscoveryActivity extends ABActivity implements IABDiscoveryNotify
{
	private ABDiscoveryReceiver mReceiver = null;

	@Override
	protected void onPause() {
		// Regardless if there's connected client or not, we no longer want discovery to happen if UI is not active
		getClient().StopDiscovery();

		/* Since notification is handled by the event receiver, it's important you un-register this
		 * the UI is not active. */
		mReceiver.unregister(getBaseContext());

		// Discovery stops and this receiver is unregistered before the parent pause unregisters
		// the connect receiver.
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (mReceiver == null) {
			mReceiver = new ABDiscoveryReceiver(getAppId(), this);
		}
				
		/* We always register to the receiver everytime this UI comes back to life*/
		mReceiver.register(getBaseContext());

		// Discovery starts only after the receiver is registered, so servers reported at once
		// still reach this screen.
		getClient().StartDiscovery();
	}

	@Override
	public void onServer(ABServerInfo info) {

	}

	@Override
	public void onServerLost(int id) {

	}
}
