/*
 * Runs the client library against PcStandIn, a PC side that each test starts and stopStandIns
 * stops afterwards. The first test drives the full client through ClientHolder. It collects local
 * broadcasts in got and takes them in order with await. The other tests build an ABConnection
 * directly and use the connect and disconnect helpers. They check a wrong passcode, an unlisted
 * device, a transfer service that cannot be bound, and calls made after a disconnect or with no
 * connection at all.
 */
package com.obtazo.airborne.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obtazo.airborne.client.discovery.DiscoveryFactory;
import com.obtazo.airborne.client.discovery.IDiscoveryCallback;
import com.obtazo.airborne.client.discovery.IDiscoveryClient;
import com.obtazo.airborne.client.network.ABConnection;
import com.obtazo.airborne.client.network.AuthResponse;
import com.obtazo.airborne.client.network.SecurityProvider;
import com.obtazo.airborne.client.network.ServerConfig;
import com.obtazo.airborne.client.util.ClientHolder;
import com.obtazo.airburn.PcStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * The library's calls that the app itself does not make, through ClientHolder, against the PC
 * stand-in; the SRP exchange with a wrong passcode; connections that fail or were never made.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {
    /**
     * The Robolectric application context, shared by discovery, security and the broadcast
     * manager.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so await can remove an entry while iterating a snapshot, and the
     * receiver can add entries without locking.
     */
    private final List<Intent> got = new CopyOnWriteArrayList<Intent>();

    @After
    public void stopStandIns() {
        PcStandIn.stopAll();
    }

    /** The first broadcast with that action since the last one taken. */
    private Intent await(String action, int seconds) throws Exception {
        // Polls for up to seconds * 10 rounds of 100 ms, so 20 s means 200 rounds. Each round
        // idles the main looper so that queued local broadcasts reach the receiver.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : got) {
                if (intent.getAction().equals(action)) {
                    // Removing the match means a later await for the same action waits for a new
                    // broadcast. Intents with other actions stay for their own awaits.
                    got.remove(intent);
                    return intent;
                }
            }
            Thread.sleep(100);
        }
        // fail throws, so the return only satisfies the compiler.
        fail("no broadcast " + action);
        return null;
    }

    @Test
    public void controlKeyCheckTransferPushAndHeartbeat() throws Exception {
        byte[] pushed = new byte[150000];
        // The fixed seed 3 produces the same 150000 bytes on every run.
        new Random(3).nextBytes(pushed);
        File push = File.createTempFile("push", ".bin");
        Files.write(push.toPath(), pushed);
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in", "--push", push.getPath());
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        };
        // The receiver is registered before discovery starts so that no server or connection
        // broadcast is missed.
        for (IntentFilter f : new IntentFilter[] {IABClient.SERVER_FILTER, IABClient.CONNECTION_FILTER, IABClient.MESSAGE_FILTER}) {
            LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        }
        IABClient client = ClientHolder.getInstance(158, app).getClient();
        client.SetPasscode(0, pc.passcode);
        client.SetHeartBeat(2);
        client.StartDiscovery();
        // The server's details arrive as a Serializable extra under this key. Its id is then used
        // to connect.
        ABServerInfo server = (ABServerInfo) await(IABClient.NOTIFY_ON_SERVER, 20).getSerializableExtra("com.obtazo.airborne.client.server");
        client.Connect(server.getId());
        await(IABClient.NOTIFY_ON_CONNECT, 20);

        client.SendControlKey(ControlKeys.ENTER);
        pc.waitFor("CONTROL_KEY 22", 10);
        client.CheckApplication(158, CheckApplicationReason.Running);
        assertTrue(await(IABClient.NOTIFY_ON_MSG_CHECKAPP, 10).getBooleanExtra("result", false));
        assertTrue(client.StartTransfer("notes".getBytes("UTF-8"), "notes.txt") >= 0);
        pc.waitFor("STAGED notes.txt 5 bytes", 10);

        // The stand-in offers its file once connected; accepted, its bytes arrive.
        Intent offer = await(IABClient.NOTIFY_ON_MSG_TRANS_REQ, 10);
        assertEquals(pushed.length, offer.getLongExtra("size", 0));
        // Accepts the offer by the id it carried. -1 is only the fallback when the extra is
        // missing.
        client.SendTransferAck(true, offer.getIntExtra("id", -1), 0);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Joins data broadcasts in arrival order until at least the pushed length has arrived.
        // Each piece may take up to 10 s.
        while (received.size() < pushed.length) {
            received.write(await(IABClient.NOTIFY_ON_MSG_TRANS_DATA, 10).getByteArrayExtra("data"));
        }
        assertArrayEquals(pushed, received.toByteArray());

        pc.hang();
        // After pc.hang() the library is expected to report a heartbeat timeout naming the
        // connected server.
        assertEquals(server.getId(), await(IABClient.NOTIFY_ON_HEARTBEAT_TIMEOUT, 20).getIntExtra("id", -1));
    }

    /**
     * Connects to the stand-in, once discovery has found it, with the passcode that security keeps;
     * off the main thread, as ABClient does, while the main thread delivers the service callback.
     */
    private ABConnection.ConnectResult connect(ABConnection connection, SecurityProvider security) throws Exception {
        // Filled from the discovery callback, which may run on another thread.
        final List<ServerConfig> found = new CopyOnWriteArrayList<ServerConfig>();
        IDiscoveryCallback callback = new IDiscoveryCallback() {
            @Override
            public void OnServer(ServerConfig server) {
                found.add(server);
            }

            @Override
            public void OnServerDisappeared(ServerConfig server) {
            }
        };
        IDiscoveryClient discovery = DiscoveryFactory.CreateClient(158, callback, app);
        discovery.Start();
        // Waits up to 200 * 100 ms = 20 s. If nothing is found, found.get(0) throws inside the
        // task, and result.get rethrows it as an ExecutionException.
        for (int i = 0; i < 200 && found.isEmpty(); i++) Thread.sleep(100);
        Future<ABConnection.ConnectResult> result = connection.getExecutorService().submit(
                () -> connection.Connect(found.get(0), security, discovery.getAuthenticator(), null, null, app));
        // Polls every 10 ms and idles the main looper each time, so callbacks that Connect waits
        // for on the main thread get delivered.
        while (!result.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** Disconnects and waits until the teardown has ended. */
    private static void disconnect(ABConnection connection) throws InterruptedException {
        connection.Disconnect();
        // shutdown still lets teardown tasks already queued by Disconnect run. awaitTermination
        // then asserts that they end within 10 s.
        connection.getExecutorService().shutdown();
        assertTrue(connection.getExecutorService().awaitTermination(10, TimeUnit.SECONDS));
    }

    @Test
    public void srpWithAWrongPasscodeFails() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in");
        SecurityProvider security = new SecurityProvider(app);
        security.setPasscode(0, pc.passcode + "0");
        assertEquals(ABConnection.ConnectResult.FAILED, connect(new ABConnection(null), security));
        pc.waitFor("AUTH FAIL client=" + security.getClientId() + " (wrong passcode)", 5);
    }

    @Test
    public void authWithADeviceNoLongerListedFails() {
        // Discovery is never started and no callback is given, so no server is ever listed.
        IDiscoveryClient discovery = DiscoveryFactory.CreateClient(158, null, app);
        ServerConfig gone = new ServerConfig(1, "PC", "127.0.0.1", 1, "uuid:gone");
        // The authenticator answers AUTH_FAIL for a server config built by hand that discovery
        // never reported.
        assertEquals(AuthResponse.AUTH_FAIL, discovery.getAuthenticator().AuthStart(gone, new SecurityProvider(app).CreateAuthRequest()).getR());
    }

    @Test
    public void aConnectionThatCannotBindTheTransferServiceFailsAndClosesItsSocket() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in");
        SecurityProvider security = new SecurityProvider(app);
        security.setPasscode(0, pc.passcode);
        shadowOf((Application) app).setThrowInBindService(new SecurityException("not bindable"));
        // As on a device, unbinding calls no onServiceDisconnected.
        shadowOf((Application) app).setUnbindServiceCallsOnServiceDisconnected(false);
        assertEquals(ABConnection.ConnectResult.FAILED, connect(new ABConnection(null), security));
        pc.waitFor("CHANNEL CLOSED", 10);
    }

    @Test
    public void checkApplicationAfterDisconnectIsDropped() throws Exception {
        PcStandIn pc = PcStandIn.start("Desktop/PC stand-in");
        SecurityProvider security = new SecurityProvider(app);
        security.setPasscode(0, pc.passcode);
        ABConnection connection = new ABConnection(null);
        assertEquals(ABConnection.ConnectResult.CONNECTED, connect(connection, security));
        disconnect(connection);
        // Called after the teardown has finished. The test passes as long as this call does not
        // throw.
        connection.CheckApplication(158, CheckApplicationReason.Running);
    }

    @Test
    public void disconnectingWithoutAConnectionEnds() throws Exception {
        ABConnection connection = new ABConnection(null);
        disconnect(connection);
        // The flag is back to false even though there was never a connection to tear down.
        assertFalse(connection.mbDisconnecting);
    }
}
