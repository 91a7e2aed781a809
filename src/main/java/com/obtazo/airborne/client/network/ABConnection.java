/*
 * Client side of one server connection. Connect runs a two-step authentication, opens a blocking
 * socket to the port the server returned, and starts the message sender, the receiver and an
 * optional heartbeat thread. It then binds TransferService so file transfers run over the same
 * connection, and waits until the service has been handed over. Disconnect tears all of this down
 * on the executor and then tells the weakly held callback. Socket, worker and service fields are
 * shared between the caller's thread, the main thread that delivers service callbacks, and the
 * executor thread that runs the teardown.
 */
package com.obtazo.airborne.client.network;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.obtazo.airborne.client.ABClientException;
import com.obtazo.airborne.client.CheckApplicationReason;
import com.obtazo.airborne.client.ControlKeys;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.discovery.IAuthenticator;
import com.obtazo.airborne.client.network.message.CheckApplicationReqMessage;
import com.obtazo.airborne.client.network.message.ControlKeyMessage;
import com.obtazo.airborne.client.network.message.HelloMessage;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ABConnection
{
    /**
     * FAILED also covers a missing or failed verify and any socket or binding error raised after
     * authentication.
     */
    public enum ConnectResult
    {
        CONNECTED,
        FAILED,
        NOT_AUTH
    }

    private IABClient mABClient = null;
    /**
     * Cached pool that runs the asynchronous Disconnect teardown, and is also handed out through
     * getExecutorService.
     */
    private ExecutorService m_taskExecutor;
    private SocketChannel mClientChannel;
    /**
     * Sender, receiver and heartbeat manager for the current socket; Disconnect nulls them, so
     * StartConnection builds new ones for the next connection.
     */
    private MessageSender mMessageSender;
    private MessageReceiver mMessageReceiver;
    private HeartBeatMgr mHeartBeatMgr;
    /**
     * Maximum number of missed two-second heartbeat checks; 0, the default, means no HeartBeatMgr
     * is started. StartConnection reads it, so setHeartBeat must come before Connect.
     */
    private int mHeartBeat = 0;

    private ServerConfig mServerConfig;
    /**
     * Weakly held, so this connection does not keep the caller's callback alive; if it has been
     * collected, no onDisconnect is delivered.
     */
    private WeakReference<IConnectionCallback> mCallbacks;
    /**
     * Time of the last Hello sent through SendHello; 0 until the first one.
     */
    private long mLastBeatTime = 0;
    /**
     * Cookie returned by MessageReceiver.registerNotify, or -1 while none is registered.
     */
    private int mReceiveCookie;
    private TransferService mTransferService;
    /**
     * Set before bindService is called and cleared once unbound or the service drops, so it tells
     * ShutdownConnection whether unbindService is due.
     */
    private boolean mBound;
    // Counted down once onServiceConnected has handed over the service, or the binding is given up.
    private CountDownLatch mServiceHanded;
    /**
     * Context that bound the service; ShutdownConnection unbinds through it.
     */
    private Context mContext;
    public boolean mbDisconnecting = false;

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // A callback that comes after Disconnect has unbound registers nothing.
            if (!mBound)
                return;
            // Bound to TransferService, cast the IBinder and get the TransferService instance
            TransferService.TransferBinder binder = (TransferService.TransferBinder) service;
            mTransferService = binder.getService();
            // Gives the service this connection's receiver and sender under the server id, so
            // mServerConfig must already be set when binding starts.
            mTransferService.registerConnection(mServerConfig.getId(), mMessageReceiver, mMessageSender);
            mBound = true;
            // Releases Connect, which is blocked in await on another thread.
            mServiceHanded.countDown();
        }

        // Clearing mBound here keeps ShutdownConnection from unregistering and unbinding a second
        // time.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
            mTransferService.unregisterConnection(mServerConfig.getId());
            mTransferService = null;
        }
    };

    /**
     * Sets the manager's alive flag so its next check resets the miss count; does nothing after
     * Disconnect has dropped the manager.
     */
    public void notifyAlive() {
        if (mHeartBeatMgr != null)
            mHeartBeatMgr.notifyAlive();
    }

    /**
     * Runs on the HeartBeatMgr thread while that thread holds its lock; a client exception is
     * printed and not passed on.
     */
    public void onHeartBeatTimeout(int nServerId)
    {
        if(mABClient != null)
        {
            try
            {
                mABClient.OnHeartBeatTimeout(nServerId);
            } catch (ABClientException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds sender, receiver and heartbeat objects up front but starts none of them;
     * StartConnection does that.
     */
    public ABConnection(IABClient _client)
    {
        mABClient = _client;
        m_taskExecutor = Executors.newCachedThreadPool();
        mClientChannel = null;
        mMessageSender = new MessageSender(this);
        mMessageReceiver = new MessageReceiver(this);
        mHeartBeatMgr = new HeartBeatMgr(this);
        mCallbacks = new WeakReference<IConnectionCallback>(null);
        mBound = false;
        mReceiveCookie = -1;
    }

    /**
     * Two-step auth: AuthStart answers the request, then AuthFinish answers the verify.
     * AUTH_MISSING maps to NOT_AUTH and any other non-OK code maps to FAILED. The socket port
     * comes from the verify response, not from the server config. CONNECTED is returned only once
     * onServiceConnected has handed over TransferService (or a Disconnect meanwhile has unbound), so
     * Connect must not run on the main thread, which delivers that callback.
     */
    public ConnectResult Connect(ServerConfig _serverConfig,
                         SecurityProvider _security,
                         IAuthenticator _authenticator,
                         IConnectionCallback _callback,
                         MessageReceived _receiver,
                         Context _Context)
    {
        AuthRequest request = _security.CreateAuthRequest();
        AuthResponse response = _authenticator.AuthStart(_serverConfig, request);
        int nLogin = response.getR();
        if( nLogin ==  AuthResponse.AUTH_MISSING)
        {
            return ConnectResult.NOT_AUTH;
        }
        if (nLogin != AuthResponse.AUTH_OK)
        {
            return ConnectResult.FAILED;
        }
        AuthVerify authVerify = _security.CreateAuthVerify(_serverConfig.getId(), response);
        // No verify (no passcode kept, or a B that fails the checks) fails like a wrong passcode.
        AuthVerifyResponse VerifyResponse = authVerify == null ? null : _authenticator.AuthFinish(_serverConfig, authVerify);
        if (VerifyResponse != null && _security.VerifyAuth(authVerify, VerifyResponse))
        {
            try
            {
                // The host comes from the server config, the port from the verify response.
                InetSocketAddress hostAddress = new InetSocketAddress(_serverConfig.getHost(), VerifyResponse.getPort());
                // Set before StartConnection, which reads the server id from it for the receiver,
                // the heartbeat and the service registration.
                mServerConfig = _serverConfig;
                mClientChannel = StartConnection(_security.getClientId(), hostAddress, _receiver, _Context);
            } catch (IOException e) {
                Log.e("ABClient", "Could connect to server", e);
                // What StartConnection opened and started is closed and ended again.
                Disconnect();
                mServerConfig = null;
                return ConnectResult.FAILED;
            } catch (Exception e) {
                e.printStackTrace();
                Disconnect();
                mServerConfig = null;
                return ConnectResult.FAILED;
            }

            // Stored only once the socket is up, so the teardown after a failed attempt never
            // reports to this caller's callback.
            mCallbacks = new WeakReference<>(_callback);
            try {
                // An interrupt ends the wait early and CONNECTED is still returned.
                mServiceHanded.await();
            } catch (InterruptedException ignored) {
            }
            return ConnectResult.CONNECTED;
        } else
        {
            return ConnectResult.FAILED;
        }
    }
    /**
     * Runs the teardown on the executor and returns at once. mbDisconnecting blocks re-entry, and
     * while it is set the send methods drop messages and IsConnected is false. It is cleared only
     * when teardown ends. Uses the Context saved by the last StartConnection. Without a socket
     * (never connected, or already torn down) there is nothing to tear down.
     */
    public void Disconnect()
    {
        if(mbDisconnecting || mClientChannel == null)   return;
        mbDisconnecting = true;
        m_taskExecutor.submit(new Runnable()
        {
            @Override
            public void run()
            {
                // Workers are stopped, the service unbound and the socket closed before the
                // callback hears of it.
                ShutdownConnection(mContext);
                IConnectionCallback callback = mCallbacks.get();
                if (callback != null)
                {
                    // Called on the executor thread, not on the caller's thread.
                    callback.onDisconnect(mServerConfig.getId());
                    mCallbacks.clear();
                }
                // Nulling these makes the send methods drop messages until the next
                // StartConnection builds fresh ones.
                mMessageSender = null;
                mMessageReceiver = null;
                mHeartBeatMgr.terminate();
                try {
                    mHeartBeatMgr.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // HeartBeatMgr is a Thread and cannot be started twice, so the next
                // StartConnection must create a new one.
                mHeartBeatMgr = null;
                mClientChannel = null;
                mServerConfig = null;
                mCallbacks = new WeakReference<>(null);
                // Cleared last, so a second Disconnect stays turned away until every field has
                // been reset.
                mbDisconnecting = false;
            }
        });
    }

    /**
     * Asks the client to remove this server; does nothing without a config or when its id is -1.
     */
    public void ServerNoResponse()
    {
        if (mServerConfig == null || mServerConfig.getId() == -1)
            return;
        mABClient.RemoveServer(mServerConfig.getId());
    }

    private SocketChannel StartConnection(String _clientId,
                                  InetSocketAddress _hostAddress,
                                  MessageReceived _msgReceived,
                                  Context _Context)
                                              throws IOException
    {
        SocketChannel client = SocketChannel.open();
        client.configureBlocking(true);
        client.socket().setKeepAlive(true);
        // In blocking mode connect returns only once the socket is connected, or else throws, so
        // this branch runs for every socket that opens.
        if ( client.connect(_hostAddress))
        {
            // Kept once connected (a failed connect closes the channel itself), so that a failure
            // below can close it and end the workers through Disconnect.
            mClientChannel = client;
            if (mMessageSender == null)
            {
                mMessageSender = new MessageSender(this);
            }
            mMessageSender.setClientId(_clientId);
            mMessageSender.setChannel(client);
            mMessageSender.start();

            if ( mMessageReceiver == null)
            {
                mMessageReceiver = new MessageReceiver(this);
            }
            // The server id comes from mServerConfig, which Connect sets before calling here.
            mMessageReceiver.setServerId(mServerConfig.getId());
            mMessageReceiver.setChannel(client);
            mReceiveCookie = mMessageReceiver.registerNotify(new WeakReference<MessageReceived>(_msgReceived));
            mMessageReceiver.start();

            if (mHeartBeatMgr == null)
                mHeartBeatMgr = new HeartBeatMgr(this);
            // Without a positive heartbeat the manager is created but not started; joining it
            // later returns at once, since the thread is not alive.
            if (mHeartBeat > 0)
            {
                mHeartBeatMgr.setServerId(mServerConfig.getId());
                mHeartBeatMgr.setHeartBeat(mHeartBeat);
                mHeartBeatMgr.start();
            }
            // Sent directly, so it bypasses SendHello's two-second throttle and leaves
            // mLastBeatTime unchanged.
            mMessageSender.send(new HelloMessage());
            // Bind to TransferService
            mContext = _Context;
            Intent intent = new Intent(_Context, TransferService.class);
            // Bound from the request on (unbinding is due whatever bindService answers), so a
            // Disconnect before onServiceConnected still unbinds.
            mServiceHanded = new CountDownLatch(1);
            mBound = true;
            if (!_Context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
                throw new IOException("Transfer service not available.");
        }
        return client;
    }
    /**
     * Leaves the service first, then stops sender, receiver and heartbeat in turn, each terminate
     * followed by a join so this thread waits for it, and closes the socket last.
     */
    private void ShutdownConnection(Context _context)
    {
        if (mBound)
        {
            if (mTransferService != null)
                mTransferService.unregisterConnection(mServerConfig.getId());
            _context.unbindService(mConnection);
            mTransferService = null;
            mBound = false;
            // Releases a Connect still waiting in await when the service was never handed over.
            mServiceHanded.countDown();
        }

        mMessageSender.terminate();
        try
        {
            mMessageSender.join();
        } catch (InterruptedException ignored) {
        }
        // -1 marks no registration, so a repeated shutdown skips the unregister.
        if (mReceiveCookie != -1)
        {
            mMessageReceiver.unregisterNotify(mReceiveCookie);
            mReceiveCookie = -1;
        }

        mMessageReceiver.terminate();
        try
        {
            mMessageReceiver.join();
        }
        catch (InterruptedException ignored)
        {
        }
        // HeartBeatMgr sees terminate only when its current wait of up to two seconds ends, so
        // this join can block that long.
        mHeartBeatMgr.terminate();
        try {
            mHeartBeatMgr.join();
        } catch (InterruptedException e) {
        }

        try
        {
            // A close failure is only logged and the teardown goes on.
            mClientChannel.close();
        } catch (IOException e)
        {
            Log.e("ABClient", "Could not close socket", e);
        }
    }

    /**
     * The message is built even when it is then dropped because a teardown is running or the
     * sender is gone; nothing reports the drop.
     */
    public void SendControlKey(ControlKeys key)
    {
        Message message = new ControlKeyMessage(key);
        if(!mbDisconnecting && mMessageSender != null)
            mMessageSender.send(message);
    }

    public void SendText(int id, String text)
    {
        Message message = new TextMessage(id,text);
        if(!mbDisconnecting && mMessageSender != null)
            mMessageSender.send(message);
    }

    /**
     * Throttled: calls at 0, 1500 and 2100 ms send at 0 and 2100. The timestamp moves even when a
     * teardown then drops the message.
     */
    public void SendHello()
    {
        long nowTime = System.currentTimeMillis();
        if(mLastBeatTime == 0 || nowTime - mLastBeatTime >= 2000) {//从未发送过或间隔超过2秒
            mLastBeatTime = nowTime;
            Message message = new HelloMessage();
            if(!mbDisconnecting && mMessageSender != null)
                mMessageSender.send(message);
        }
    }

    public void SendTransferAck(boolean bAccept, int transferId, long lResumeOffset)
    {
        Message message = new TransferAckMessage(bAccept, transferId, lResumeOffset);
        if(!mbDisconnecting && mMessageSender != null)
            mMessageSender.send(message);
    }
    public void CheckApplication(int nAppId, CheckApplicationReason reason)
    {
        Message message = new CheckApplicationReqMessage(nAppId, reason);
        if(!mbDisconnecting && mMessageSender != null)
            mMessageSender.send(message);
    }

    /**
     * Does nothing until onServiceConnected has set the service.
     */
    public void SetTransferSize(long lTotalSize)
    {
        if(mTransferService != null)
            mTransferService.setTransferSize(lTotalSize);
    }

    /**
     * Returns the service's transfer id, or -1 when the path is not an existing, readable regular
     * file, a teardown runs, no service is bound, or the service refuses.
     */
    public int StartTransfer(String szPath, String szUri, Context _context)
    {
        int nTransferId = -1;
        File file = new File(szPath);
        if (file.exists() && file.canRead() && file.isFile())
        {
            String fileName = file.getName();
            long length = file.length();

            Transfer transfer = new Transfer(file, fileName, szUri, length);
            if(!mbDisconnecting && mTransferService != null && mTransferService.startTransfer(mServerConfig.getId(), transfer))
            {
                nTransferId = transfer.getId();
            }
        }
        return nTransferId;
    }
    /**
     * Same as the path form but sends the bytes under the name "stream"; a null array gives -1.
     */
    public int StartTransfer(byte[] stream, String szUri, Context _context)
    {
        int nTransferId = -1;
        if (stream != null)
        {
            long length = stream.length;
            Transfer transfer = new Transfer(stream, "stream", szUri, length);
            if(!mbDisconnecting && mTransferService != null && mTransferService.startTransfer(mServerConfig.getId(), transfer))
            {
                nTransferId = transfer.getId();
            }
        }
        return nTransferId;
    }

    /**
     * Both forms do nothing while no service is set.
     */
    public void CancelTransfer()
    {
        if(mTransferService != null)
            mTransferService.cancelTransfer();
    }
    public void CancelTransfer(int transferId)
    {
        if(mTransferService != null)
            mTransferService.cancelTransfer(transferId);
    }
    /**
     * True from the socket's connecting in StartConnection until Disconnect starts, and false for the
     * whole teardown.
     */
    public final boolean IsConnected() { return (mClientChannel != null) && (!mbDisconnecting); }

    public final ExecutorService getExecutorService() { return m_taskExecutor; }

    /**
     * Read only by StartConnection, so a new value applies from the next Connect on.
     */
    public void setHeartBeat(int _heartBeat) { mHeartBeat = _heartBeat; }

}
