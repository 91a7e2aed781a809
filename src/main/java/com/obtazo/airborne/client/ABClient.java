/*
 * Connects an Android app to servers that a discovery client reports, and turns discovery,
 * connection and message events into local broadcasts. Discovery callbacks add and delete entries
 * in a lock-guarded map of servers keyed by id. Connect looks an id up in that map, runs the
 * connect attempts on the connection's executor and broadcasts the outcome. The send methods first
 * check that the connection is up and throw NOT_CONNECTED if it is not. Incoming messages become
 * intents carrying their fields plus the server id. When a heartbeat is set, text, data and HELLO
 * messages also refresh liveness.
 */
package com.obtazo.airborne.client;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.discovery.DiscoveryFactory;
import com.obtazo.airborne.client.discovery.IDiscoveryCallback;
import com.obtazo.airborne.client.discovery.IDiscoveryClient;
import com.obtazo.airborne.client.network.ABConnection;
import com.obtazo.airborne.client.network.IConnectionCallback;
import com.obtazo.airborne.client.network.MessageReceived;
import com.obtazo.airborne.client.network.SecurityProvider;
import com.obtazo.airborne.client.network.ServerConfig;
import com.obtazo.airborne.client.network.message.CheckApplicationAckMessage;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.StartApplicationAckMessage;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;
import com.obtazo.airborne.client.util.ClientHolder;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class ABClient implements IABClient, IDiscoveryCallback, IConnectionCallback, MessageReceived
{
    /**
     * Guards m_knownServers, which discovery callbacks write while Connect, Refresh and
     * RemoveServerList read or clear it; SparseArray is not synchronized itself.
     */
    private Lock m_knownServersMutex;
    private SparseArray<ServerConfig> m_knownServers;

    private ABConnection m_connection;
    private SecurityProvider mSecurityProvider;
    private IDiscoveryClient mDiscoveryClient;
    private Context mContext;
    private LocalBroadcastManager mBroadcastManager;

    private int mLastConnectId = -1;
    private int m_appId;
    /**
     * Zero means heartbeat handling is off; onMessageReceived refreshes liveness and replies with
     * a hello only while this is positive.
     */
    private int mHeartBeat = 0;

    /**
     * Time of the last UpdateServer call that was forwarded, in milliseconds since the epoch; zero
     * means none has been forwarded yet.
     */
    private long mLastUpdateServerTime = 0;

    public ABClient(int appId, Context context) throws ABClientException
    {
        m_appId = appId;
        m_knownServers = new SparseArray<ServerConfig>();
        mContext = context;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // A null discovery client means there is no usable configuration for this app id, so
        // construction stops here with INVALID_CONFIGURATION before any connection is created.
        mDiscoveryClient = DiscoveryFactory.CreateClient(appId, this, mContext);

        if (null == mDiscoveryClient)
            throw new ABClientException(ABClientException.Type.INVALID_CONFIGURATION);

        m_connection = new ABConnection(this);
        m_knownServersMutex = new ReentrantLock();
        mSecurityProvider = new SecurityProvider(context);
    }

    @Override
    public void Connect(int id) throws ABClientException {
        // Checked before the server lookup, so a second Connect while connected fails at once
        // without starting any attempts.
        if (m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.ALREADY_CONNECTED);


        mLastConnectId  = id;

        final ServerConfig selectedServer;

        try
        {
            // The lookup is done under the lock because discovery callbacks may add or delete
            // entries at the same time.
            m_knownServersMutex.lock();
            selectedServer = m_knownServers.get(id);

            // An id that OnServer never reported, or that was deleted or cleared since then,
            // throws SERVER_NOT_AVAILABLE; the finally block still releases the lock.
            if (null == selectedServer)
                throw new ABClientException(ABClientException.Type.SERVER_NOT_AVAILABLE);
        }
        finally
        {
            m_knownServersMutex.unlock();
        }

        // Captured so the anonymous Runnable can pass this client twice into ABConnection.Connect.
        final ABClient self = this;

        // Connecting runs off the caller's thread, so Connect returns at once and the result
        // arrives only as a broadcast.
        m_connection.getExecutorService().submit(new Runnable() {
            public void run() {
                ABConnection.ConnectResult connectResult = ABConnection.ConnectResult.FAILED;
                boolean connected = false;
                int retry = 0;

                // Up to four attempts are made, and only CONNECTED ends the loop early, so
                // NOT_AUTH is retried like FAILED. After failures the waits are 3, 6, 9 and 12
                // seconds, which is 30 seconds in total.
                do {
                    connectResult = m_connection.Connect(selectedServer, mSecurityProvider, mDiscoveryClient.getAuthenticator(), self, self, mContext);
                    if (ABConnection.ConnectResult.CONNECTED == connectResult)
                        connected = true;
                    else {
                        // Linear back-off: wait 3 seconds times the attempt number.
                        retry++;
                        long millis = 3000*retry;
                        try {
                            // The sleep also runs after the fourth failure, so the error broadcast
                            // comes about 12 seconds after the last attempt.
                            Thread.sleep(millis);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                } while (!connected && retry < 4);

                // Only the last attempt's result is reported; for example, FAILED three times and
                // then NOT_AUTH sends ON_AUTH_NEEDED.
                switch (connectResult)
                {
                    case CONNECTED:
                        NotifyServerId("com.obtazo.airborne.client.notify.ON_CONNECT", selectedServer.getId());
                        break;

                    case NOT_AUTH:
                        NotifyServerId("com.obtazo.airborne.client.notify.ON_AUTH_NEEDED", selectedServer.getId());
                        break;

                    case FAILED:
                        NotifyServerId("com.obtazo.airborne.client.notify.ON_CONNECT_ERROR", selectedServer.getId());
                        break;
                }
            }
        });
    }

    @Override
    public void Disconnect() throws ABClientException
    {
        // Disconnecting while idle throws NOT_CONNECTED; RemoveServerList catches this so it can
        // still clear its lists.
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.Disconnect();
    }

    @Override
    public void OnHeartBeatTimeout(int serverId) throws ABClientException {
        // The timeout is broadcast only while a connection is up; otherwise the caller gets
        // NOT_CONNECTED and nothing is sent.
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        Intent i = new Intent();
        i.setAction("com.obtazo.airborne.client.notify.ON_HEARTBEAT_TIMEOUT");
        i.putExtra("id", serverId);
        mBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void SetHeartBeat(int heartBeat) {
        // The interval is passed to the connection, and a copy is kept here so onMessageReceived
        // can tell whether heartbeat handling is on.
        m_connection.setHeartBeat( heartBeat ) ;
        mHeartBeat = heartBeat;
    }

    @Override
    public void SetPasscode(int serverID, String passcode) {
        // Takes effect on later connects, since the same provider is passed into every
        // ABConnection.Connect call.
        mSecurityProvider.setPasscode(serverID, passcode);
    }

    @Override
    public void SendControlKey(ControlKeys key) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.SendControlKey(key);
    }

    public void SendHello() throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.SendHello();
    }

    @Override
    public void SendText(int cookie, String text) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.SendText(cookie, text);
    }

    @Override
    public void SendTransferAck(boolean ok, int transferId, long offset) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.SendTransferAck(ok, transferId, offset);
    }

    @Override
    public void CheckApplication(int appId, CheckApplicationReason reason) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.CheckApplication(appId, reason);
    }

    @Override
    public void SetTransferSize(long size) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.SetTransferSize(size);
    }

    @Override
    public int StartTransfer(String filePath, String mime) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        return m_connection.StartTransfer(filePath, mime, mContext);
    }

    @Override
    public int StartTransfer(byte[] data, String name) throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        return m_connection.StartTransfer(data, name, mContext);
    }

    @Override
    public void CancelTransfer() throws ABClientException
    {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.CancelTransfer();
    }

    @Override
    public void UpdateServer(int id) throws ABClientException {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        long current = System.currentTimeMillis();
        // Limits discovery updates to one per 30 seconds across all server ids. With the last
        // forwarded call at t, a call at t+20 s is dropped and one at t+31 s goes through. Dropped
        // calls do not move the timestamp, so they do not extend the wait.
        if( mLastUpdateServerTime == 0 || (current - mLastUpdateServerTime) > 30000) {
            mLastUpdateServerTime = current;
            mDiscoveryClient.UpdateServer(id);
        }
    }

    @Override
    public final boolean IsConnected() {
        return m_connection.IsConnected();
    }

    @Override
    public void StartDiscovery()
    {
        mDiscoveryClient.Start();
    }

    @Override
    public void StopDiscovery()
    {
        mDiscoveryClient.Stop();
    }

    /**
     * Forgets every known server, both here and in the shared ClientHolder list, before discovery
     * re-reports devices; until OnServer fires again, Connect throws SERVER_NOT_AVAILABLE for
     * every id.
     */
    @Override
    public void Refresh() {
        try {
            m_knownServersMutex.lock();
            m_knownServers.clear();
        }
        finally {
            m_knownServersMutex.unlock();
        }
        ClientHolder.getInstance(m_appId, mContext).getServerList().clear();
        mDiscoveryClient.RefreshDevice();
    }


    @Override
    public void RemoveServerList() {
        try {
            m_knownServersMutex.lock();
            m_knownServers.clear();
        }
        finally {
            m_knownServersMutex.unlock();
        }
        // Not being connected is expected here; the exception is only logged, so the device lists
        // are still cleared below.
        try {
            Disconnect();
        } catch (ABClientException exception) {
            exception.printStackTrace();
        }
        ClientHolder.getInstance(m_appId, mContext).getServerList().clear();
        // Unlike Refresh, this also disconnects and empties the discovery client's device list
        // instead of asking it to refresh.
        mDiscoveryClient.ClearDeviceList();
    }

    @Override
    public void ServerNoResponse() throws ABClientException {
        if (!m_connection.IsConnected())
            throw new ABClientException(ABClientException.Type.NOT_CONNECTED);

        m_connection.ServerNoResponse();
    }

    @Override
    public void Search() {
        // Unlike Refresh, the known-server map is left as is and only discovery is asked to
        // refresh.
        mDiscoveryClient.Refresh();
    }

    /**
     * Shared by the broadcasts whose only extra is the server id under the "id" key.
     */
    private void NotifyServerId(String notification, int id)
    {
        Intent i = new Intent();
        i.setAction(notification);
        i.putExtra("id", id);
        mBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onDisconnect(int id)
    {
        NotifyServerId("com.obtazo.airborne.client.notify.ON_DISCONNECT", id);
    }

    @Override
    public void OnServer(ServerConfig serverConfig)
    {
        try
        {
            m_knownServersMutex.lock();
            // A server reported again under the same id replaces its earlier config, so the next
            // Connect uses the latest details.
            m_knownServers.put(serverConfig.getId(), serverConfig);
        }
        finally
        {
            m_knownServersMutex.unlock();
        }

        Intent i = new Intent();
        i.setAction("com.obtazo.airborne.client.notify.ON_SERVER");

        // The broadcast carries a public server description built from the config, not the
        // ServerConfig itself.
        final ABServerInfo serverInfo = new ABServerInfo(serverConfig.getId(), m_appId, serverConfig.getInstanceName(), serverConfig.getHost());

        i.putExtra("com.obtazo.airborne.client.server", serverInfo);

        mBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void OnServerDisappeared(ServerConfig serverConfig)
    {
        try
        {
            m_knownServersMutex.lock();
            // Deleting an id that SparseArray does not hold does nothing, and ON_SERVER_LOST is
            // broadcast either way.
            m_knownServers.delete(serverConfig.getId());
        }
        finally
        {
            m_knownServersMutex.unlock();
        }

        Intent i = new Intent();
        i.setAction("com.obtazo.airborne.client.notify.ON_SERVER_LOST");
        i.putExtra("id", serverConfig.getId());

        mBroadcastManager.sendBroadcast(i);
    }


    @Override
    public void onMessageReceived(int id, MessageType type, Message msg) {
        // Stays null for types without a case, so those messages are dropped without a broadcast.
        Intent intent = null;

        switch (type)
        {
            case TEXT:
                intent = new Intent();
                TextMessage tm = (TextMessage)msg;

                intent.setAction("com.obtazo.airborne.client.notify.ON_MSG_TEXT");
                // The "id" extra here is the message's own id, and it is separate from the
                // "server" extra added at the end.
                intent.putExtra("id", tm.getId());
                intent.putExtra("text", tm.getText());

                // Any text from the server counts as proof that it is alive while the heartbeat is
                // on.
                if (mHeartBeat > 0 )
                    m_connection.notifyAlive();
                break;

            case PROGRESS:
                intent = new Intent();
                ProgressMessage pm = (ProgressMessage)msg;

                intent.setAction("com.obtazo.airborne.client.notify.ON_MSG_PROGRESS");
                intent.putExtra("id", pm.getId());
                intent.putExtra("min", pm.getMin());
                intent.putExtra("max", pm.getMax());
                intent.putExtra("progress", pm.getProgress());
                break;

            case CHECKAPP_ACK:
                intent = new Intent();
                CheckApplicationAckMessage caam = (CheckApplicationAckMessage)msg;

                intent.setAction("com.obtazo.airborne.client.notify.ON_MSG_CHECKAPP");
                intent.putExtra("neroid",  caam.getNeroAppId());
                intent.putExtra("result", caam.isSuccess());
                break;

            case STARTAPP_ACK:
                intent = new Intent();
                StartApplicationAckMessage saam = (StartApplicationAckMessage)msg;

                intent.setAction("com.obtazo.airborne.client.notify.ON_MSG_STARTAPP");
                intent.putExtra("neroid", saam.getNeroAppId());
                intent.putExtra("started", saam.isStarted());
                intent.putExtra("result", saam.getResultCode());
                break;

            case TRANSFER_REQ:
                intent = new Intent();
                TransferRequestMessage trm = (TransferRequestMessage)msg;

                intent.setAction("com.obtazo.airborne.client.notify.ON_MSG_TRANS_REQ");
                intent.putExtra("id", trm.getCookie());
                intent.putExtra("name", trm.getName());
                intent.putExtra("mimetype", trm.getMimeType());
                intent.putExtra("size", trm.getSize());
                break;

            case TRANSFER_DATA:
                intent = new Intent();
                TransferDataMessage tdm = (TransferDataMessage)msg;

                intent.setAction("com.obtazo.airborne.client.notify.ON_MSG_TRANS_DATA");
                intent.putExtra("id", tdm.getCookie());
                intent.putExtra("offset", tdm.getOffset());
                intent.putExtra("size", tdm.getSize());
                intent.putExtra("data", tdm.getData());

                // Data traffic is handled like a HELLO: a throttled discovery update, a liveness
                // refresh and a reply hello. If one step throws, for example NOT_CONNECTED, the
                // later steps are skipped and the error is only logged.
                if (mHeartBeat > 0 ) {
                    try {
                        UpdateServer(id);
                        m_connection.notifyAlive();
                        SendHello();
                    } catch (ABClientException exception) {
                        exception.printStackTrace();
                    }
                }
                break;

            case HELLO:
                // HELLO returns early; it only feeds the heartbeat and is never broadcast.
                if (mHeartBeat > 0 ) {
                    try {
                        UpdateServer(id);
                        m_connection.notifyAlive();
                        SendHello();
                    } catch (ABClientException exception) {
                        exception.printStackTrace();
                    }
                }
                return;
            default:
                break;
        }

        if (null != intent)
        {
            // Every broadcast message carries the connection's server id under "server", whatever
            // its type-specific extras are.
            intent.putExtra("server", id);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    @Override
    public void RemoveServer(int serverId) {
        // Only asks discovery to drop the server; the local map is not edited here.
        mDiscoveryClient.RemoveServer(serverId);
    }


    @Override
    public final int getAppId() {
        return m_appId;
    }
}
