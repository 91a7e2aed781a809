/*
 * Bridges the airborne client library and the app's screens: client callbacks and user actions
 * become status changes that are posted on the default EventBus as OnStatusEvent,
 * OnServerChangedEvent, OnRetMsgEvent or OnTransferringEvent. start() must run first, since it
 * creates the client and receivers that every other method uses. A burn runs in this order:
 * connect posts CONNECTING, onConnect sets CONNECTED, and an "info" reply in onTextMessage sets
 * TRANSFERING and starts Transferring. onTransferFinished then sets TRANSFERED and starts Burning,
 * whose callbacks report progress until onBurnFinished sets BURNED. Wi-Fi transitions start or
 * stop discovery, and a rediscovered saved server triggers an automatic reconnect.
 */
package com.obtazo.airburn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.airborne.client.ABServerInfo;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.network.WifiReceiver;
import com.obtazo.airborne.client.util.ABConnectReceiver;
import com.obtazo.airborne.client.util.ABDiscoveryReceiver;
import com.obtazo.airborne.client.util.ABMessageReceiver;
import com.obtazo.airborne.client.util.ClientHolder;
import com.obtazo.airborne.client.util.IABConnectNotify;
import com.obtazo.airborne.client.util.IABDiscoveryNotify;
import com.obtazo.airborne.client.util.IABMessageNotify;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Connection implements IABDiscoveryNotify, IABConnectNotify, IABMessageNotify, WifiReceiver.WifiStateListener {

	/**
	 * UNKNOWN until the first Wi-Fi callback; onStateChanged only records that first state and
	 * reacts to the ones after it.
	 */
	private NetworkInfo.State lastWifiState = NetworkInfo.State.UNKNOWN;
	private Transferring transferring;
	private Burning burning;

	private IABClient client;
	private ABDiscoveryReceiver discoveryReceiver;
	private ABConnectReceiver connectReceiver;
	private WifiReceiver wifiReceiver;
	private ABMessageReceiver messageReceiver;
	private Context context;

	// state definitions
	public static final int STATUS_INVALID = -1;
	public static final int STATUS_DISCOVERING = 0;
	public static final int STATUS_DISCOVERED = 1;
	public static final int STATUS_CONNECTING = 2;
	public static final int STATUS_CONNECTED = 3;
	public static final int STATUS_TRANSFERING = 4;
	public static final int STATUS_TRANSFERED = 5;
	public static final int STATUS_PREPARING = 6;
	public static final int STATUS_CONTROLCLIENT = 7;
	public static final int STATUS_BURNING = 8;
	public static final int STATUS_BURNED = 9;

	// current state
	private int status = STATUS_DISCOVERING;

	/**
	 * -1 means no current server; set when a connect starts or succeeds, cleared on disconnect or
	 * when that server is lost.
	 */
	private int serverid = -1;

	/**
	 * Becomes true after an info reply reports a server version of 16.0.15 or newer; nothing here
	 * sets it back to false.
	 */
	private boolean canCancelBurning = false;

	/**
	 * Applies the saved server id and passcode before any connect. The discovery receiver is
	 * created here but registered only in startDiscovery.
	 */
	public void start(Context context) {
		this.context = context;

		client = ClientHolder.getInstance(getAppId(), context).getClient();
		setPasscode(Setting.getServerId(), Setting.getPasscode());

		discoveryReceiver = new ABDiscoveryReceiver(getAppId(), this);
		connectReceiver = new ABConnectReceiver(getAppId(), this);
		wifiReceiver = new WifiReceiver(this);
		wifiReceiver.register(context);
		connectReceiver.register(context);
		messageReceiver = new ABMessageReceiver(this);
		messageReceiver.register(context);

		transferring = new Transferring();
		EventBus.getDefault().register(transferring);
		burning = new Burning();
		EventBus.getDefault().register(burning);
	}

	public void stop() {
		EventBus.getDefault().unregister(transferring);
		EventBus.getDefault().unregister(burning);

		messageReceiver.unregister(context);
		messageReceiver = null;
		connectReceiver.unregister(context);
		connectReceiver = null;
		discoveryReceiver = null;

		wifiReceiver.unregister(context);
	}

	public void startDiscovery() {
		discoveryReceiver.register(context);
		ClientHolder.getInstance(getAppId(), context).getClient().StartDiscovery();
	}

	public void stopDiscovery() {
		ClientHolder.getInstance(getAppId(), context).getClient().StopDiscovery();
		discoveryReceiver.unregister(context);
	}

	public void CancelBurn() {
		burning.cancelBurn();
	}

	public void SetTransferSize(long size) {
		try {
			client.SetTransferSize(size);
		} catch (ABClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing while no server id is known.
	 */
	public void UpdateServer() {
		try {
			if(serverid != -1)
				client.UpdateServer(serverid);
		} catch (ABClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false when the client throws, true otherwise.
	 */
	public boolean sendMessage(int id, String msg) {
		try {
			client.SendText(id, msg);
		} catch (ABClientException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Returns the client's transfer result, or -2 if the client throws.
	 */
	public int sendFile(String filename, String project) {
		try {
			return client.StartTransfer(filename, project);
		} catch (ABClientException e) {
			e.printStackTrace();
			return -2;
		}
	}

	public boolean cancelTransfer() {
		try {
			client.CancelTransfer();
		} catch (ABClientException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public Collection<ABServerInfo> getServerList() {
		return ClientHolder.getInstance(getAppId(), context).getServerList();
	}

	/**
	 * Sends an info request under a fresh id; the server's "info" reply, handled in onTextMessage,
	 * is what starts the transfer. An empty request text is not sent.
	 */
	public void verifyServerInfo() {
		int tid = com.obtazo.airburn.Util.getNextId();
		String text = Messages.getJsonInfo(tid);
		if (!text.isEmpty()) {
			try {
				client.SendText(tid, text);
			} catch (ABClientException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clearing the saved id stops onServer from reconnecting to this server when it is discovered
	 * again.
	 */
	public void disconnect() {
		if (client.IsConnected()) {
			try {
				client.Disconnect();
			} catch (ABClientException e) {
				e.printStackTrace();
			}
		}
		Setting.setServerId(-1);
	}

	public void serverNoResponse() {
		try {
			client.ServerNoResponse();
		} catch (ABClientException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts as a toggle: while connected it only disconnects and returns 0, without connecting to
	 * id. Otherwise it returns 0 on success or a string resource id that describes the failure.
	 */
	public int connect(int id) {
		int res = 0;
		if (client.IsConnected()) {
			try {
				client.Disconnect();

				// The saved id is cleared only if Disconnect did not throw.
				Setting.setServerId(-1);
			} catch (ABClientException e) {
				e.printStackTrace();
			}
		} else {
			try {
				// Set before Connect so that onServerLost can match this server while the connect
				// is still pending.
				serverid = id;
				status = STATUS_CONNECTING;
				Events.OnStatusEvent event = new Events.OnStatusEvent();
				event.status = status;
				EventBus.getDefault().post(event);
				client.Connect(id);
			} catch (ABClientException e) {
				// Error types without their own case keep this generic message.
				res = R.string.error_unknown;
				switch (e.getType()) {
					case GENERIC:
						res = R.string.error_generic;
						break;
					case SERVER_NOT_AVAILABLE:
						res = R.string.error_server_not_available;
						break;
					case INVALID_CONFIGURATION:
						res = R.string.error_invalid_configuration;
						break;
					case ALREADY_CONNECTED:
						res = R.string.error_already_connected;
						break;
					default:
						break;
				}
			}
		}
		return res;
	}

	public void setPasscode(int id, String passcode) {
		client.SetPasscode(id, passcode);
	}

	/**
	 * Resets to DISCOVERING and posts a server-changed event so views reload the list.
	 */
	public void refreshServer() {
		client.Refresh();
		setStatus(Connection.STATUS_DISCOVERING);

		Events.OnServerChangedEvent event = new Events.OnServerChangedEvent();
		EventBus.getDefault().post(event);
	}

	public void search() {
		client.Search();
	}

	public void removeServerList() {
		client.RemoveServerList();
		setStatus(Connection.STATUS_DISCOVERING);

		Events.OnServerChangedEvent event = new Events.OnServerChangedEvent();
		EventBus.getDefault().post(event);
	}

	/**
	 * The burn starts right after TRANSFERED is posted, with no user step in between.
	 */
	public void onTransferFinished() {
		status = STATUS_TRANSFERED;
		Events.OnStatusEvent event = new Events.OnStatusEvent();
		event.status = status;
		EventBus.getDefault().post(event);
		burning.startBurn();
	}

	/**
	 * disconnect also clears the saved server id, so a cancelled transfer does not trigger an
	 * auto-reconnect.
	 */
	public void onTransferCanceled() {
		disconnect();
		status = STATUS_DISCOVERING;
		Events.OnStatusEvent event = new Events.OnStatusEvent();
		event.status = status;
		EventBus.getDefault().post(event);
	}

	/**
	 * An sts of STATUS_INVALID keeps the current status but still posts the progress and info text.
	 */
	public void onBurnStat(int sts, int progress, String info) {
		if (sts != STATUS_INVALID) {
			status = sts;
		}
		Events.OnStatusEvent event = new Events.OnStatusEvent();
		event.status = status;
		event.progress = progress;
		event.info = info;
		EventBus.getDefault().post(event);
	}

	public void onBurnStarted() {
		status = STATUS_BURNING;
		Events.OnStatusEvent event = new Events.OnStatusEvent();
		event.status = status;
		EventBus.getDefault().post(event);
	}

	public void onBurnFinished() {
		status = STATUS_BURNED;
		Events.OnStatusEvent event = new Events.OnStatusEvent();
		event.status = status;
		EventBus.getDefault().post(event);
		// Completing a burn clears the server-side compilation through Transferring.
		clearServerCompilation();
	}

	public void clearServerCompilation() {
		transferring.clearServerCompilation();
	}

	/**
	 * Sends an erase request carrying eraseflag under a fresh id; an empty request text is not
	 * sent.
	 */
	public void doClientControl(int eraseflag) {
		int tid = com.obtazo.airburn.Util.getNextId();
		String text = Messages.getJsonErase(tid, eraseflag);
		if (!text.isEmpty()) {
			try {
				client.SendText(tid, text);
			} catch (ABClientException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onApplicationChecked(int id, int status, boolean started) {
	}

	@Override
	public void onApplicationStarted(int id, int status, boolean connected, int serverid) {
	}

	@Override
	public void onHeartBeatTimeout(int serverid) {
	}

	@Override
	public void onTransferData(int tid, int serverid, long offset, int size, byte[] data) {
	}

	@Override
	public void onTransferRequest(int tid, int serverid, String name, String path, long size) {
	}

	@Override
	public void onTextMessage(int tid, int serverid, String text) {
		try {
			// Text that is not JSON, or JSON that is not an object, throws here; the outer catch
			// prints the exception and nothing else happens.
			JSONObject itemsObject = (JSONObject) new JSONTokener(text).nextValue();
			if (itemsObject != null) {
				if (itemsObject.optString("ret").equals("info")) {
					String version = itemsObject.optString("version");
					String[] versions = version.split("\\.");
					if (versions.length == 4){
						try{
							int v1 = Integer.parseInt(versions[0]);
							int v2 = Integer.parseInt(versions[1]);
							int v3 = Integer.parseInt(versions[2]);
							if (v1 > 16 || (v1 == 16 && (v2 > 0 || v3 >=15)) )
								canCancelBurning = true;
						}
						catch (Exception e){

						}
					}

					// Every info reply starts a transfer of the application's current compilation
					// file list.
					ArrayList<Compilation.FileNode> fileNodes = ABApplication.getCompilation().getFilelist();
					status = STATUS_TRANSFERING;
					Events.OnStatusEvent event = new Events.OnStatusEvent();
					event.status = status;
					EventBus.getDefault().post(event);

					transferring.startTransferring(fileNodes);
				} else {
					// Replies other than "info" go to subscribers as the parsed object.
					Events.OnRetMsgEvent event = new Events.OnRetMsgEvent();
					event.jsonObject = itemsObject;
					EventBus.getDefault().post(event);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onProgressMessage(int tid, int serverid, long current, long total, long progress) {
		// Progress is relayed only during a transfer; progress in other states is dropped.
		if (status == STATUS_TRANSFERING) {
			try {
				Events.OnTransferringEvent event = new Events.OnTransferringEvent();
				event.total = total;
				event.progress = progress;
				EventBus.getDefault().post(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The same id goes to ClientHolder and to the receivers, so all of them work with the same
	 * application.
	 */
	public int getAppId() {
		return 158;
	}

	@Override
	public void onAuthenticationNeeded(int id) {
		// Retries the connect, relying on the passcode given through setPasscode.
		try {
			client.Connect(id);
		} catch (ABClientException e) {
			e.printStackTrace();
		}
	}

	// server life cycle
	@Override
	public void onServer(ABServerInfo server) {
		Events.OnServerChangedEvent event = new Events.OnServerChangedEvent();
		EventBus.getDefault().post(event);

		// Reconnects automatically when the last server used is discovered again, unless the
		// connection is still up: connect() would drop it.
		int savedServerid = Setting.getServerId();
		// A connect attempt also clears lastWifiState-independent state, so it is skipped while
		// still connected; otherwise connect() would disconnect instead.
		if (savedServerid != -1 && savedServerid == server.getId() && !client.IsConnected()) {
			connect(savedServerid);
		}
	}

	@Override
	public void onServerLost(int id) {
		// Only losing the current server drops the connection; any loss still refreshes the server
		// list.
		if (serverid == id) {
			serverid = -1;
			try {
				client.Disconnect();
			} catch (ABClientException e) {
				e.printStackTrace();
			}
		}

		Events.OnServerChangedEvent event = new Events.OnServerChangedEvent();
		EventBus.getDefault().post(event);
	}

	// connectivity
	@Override
	public void onConnect(int id) {
		serverid = id;
		// Saving the id lets onServer reconnect automatically when this server is discovered
		// again.
		Setting.setServerId(id);

		status = STATUS_CONNECTED;
		Events.OnStatusEvent event = new Events.OnStatusEvent();
		event.status = status;
		EventBus.getDefault().post(event);
	}

	@Override
	public void onDisconnect(int id) {
		serverid = -1;
		status = STATUS_DISCOVERING;
		// With Wi-Fi down, the status event is skipped and onStateChanged(DISCONNECTED) is called
		// instead; if Wi-Fi was last CONNECTED, that clears the server list and stops discovery.
		if(context == null || isWifiConnected(context)) {
			Events.OnStatusEvent event = new Events.OnStatusEvent();
			event.status = status;
			EventBus.getDefault().post(event);
		}
		else{
			onStateChanged(NetworkInfo.State.DISCONNECTED);
		}
	}

	@Override
	public void onConnectError(int errorcode) {
		// Posts a server-changed event rather than a status event, so listeners see the new status
		// only by reading getStatus.
		status = STATUS_DISCOVERING;
		Events.OnServerChangedEvent event = new Events.OnServerChangedEvent();
		EventBus.getDefault().post(event);

	}

	// wifi states
	@Override
	public void onStateChanged(NetworkInfo.State state) {
		if (lastWifiState != NetworkInfo.State.UNKNOWN) {
			if (state == NetworkInfo.State.CONNECTED) {
				// Discovery starts only on a change into CONNECTED, so repeated CONNECTED
				// callbacks are ignored.
				if (lastWifiState != state) {
					ABApplication.getConnection().startDiscovery();
				}
			} else if (lastWifiState == NetworkInfo.State.CONNECTED) {
				removeServerList();
				ABApplication.getConnection().stopDiscovery();
			}
		}
		lastWifiState = state;
	}

	public static boolean isWifiConnected(Context context) {
		final ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if(networkInfo.isConnected()){
			return true;
		}
		return false;
	}

	public boolean getCanCancelBurning(){
		return canCancelBurning;
	}
	public int getServerId() {
		return serverid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int s) {
		status = s;
	}
}
