/*
 * Checks the byte layout that Message.writeBuffer produces and Message.readBuffer decodes, the
 * UTF-8 identity that AuthRequest writes to a stream, the priority order in which a MessageSender
 * writes its queue over a loopback socket to a MessageReceiver, and how TransferService handles an
 * unknown connection and a chunk it cannot send. The written helper gives a flipped buffer that
 * starts at byte 0, so every absolute offset below is counted from the start of one message. The
 * tests share no state: each one builds its own messages, channels or service.
 */
package com.obtazo.airborne.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obtazo.airborne.client.network.message.HashType;
import com.obtazo.airborne.client.network.message.HelloMessage;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.TextMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The message and auth wire layouts (shared with stubs/pc-server), the sender's priority order and
 * the transfer service's connections and chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageWireTest {

    /**
     * The client id is set before writing, and the flip leaves position 0 and limit at the
     * message's length, so both getInt(offset) and readBuffer see exactly one message.
     */
    private static ByteBuffer written(Message m) {
        m.setClientId("client");
        ByteBuffer b = ByteBuffer.allocate(4096);
        m.writeBuffer(b);
        b.flip();
        return b;
    }

    @Test
    public void messagesRoundTripInTheAgreedLayout() {
        ByteBuffer b = written(new TextMessage(7, "{\"cmd\":\"info\",\"\u00e9\":1}"));
        // The header is 52 bytes, and the int at 48 holds the total length: 52 + 4 (id) + 4 (text
        // length) + 21. The text has 20 chars, but é takes two UTF-8 bytes, so the length counts
        // bytes.
        assertEquals(52 + 4 + 4 + 21, b.getInt(48));
        assertEquals(7, b.getInt(52));
        assertEquals(21, b.getInt(56));
        TextMessage text = (TextMessage) Message.readBuffer(b);
        assertEquals("{\"cmd\":\"info\",\"\u00e9\":1}", text.getText());
        assertEquals(7, text.getId());

        // 1L << 33 is past the int range, so the size has to come back as a full 64-bit value. ä
        // takes two UTF-8 bytes, which makes the 5-char name 6 bytes, the value expected at 56.
        b = written(new TransferRequestMessage("\u00e4.mp3", "{\"cmd\":\"mkfile\"}", 1L << 33, HashType.NONE, null, 5));
        assertEquals(5, b.getInt(52));
        assertEquals(6, b.getInt(56));
        // With HashType.NONE and a null hash, the message's last int is 0.
        assertEquals(0, b.getInt(b.limit() - 4));
        TransferRequestMessage req = (TransferRequestMessage) Message.readBuffer(b);
        assertEquals("\u00e4.mp3", req.getName());
        assertEquals("{\"cmd\":\"mkfile\"}", req.getMimeType());
        assertEquals(1L << 33, req.getSize());
        assertEquals(5, req.getCookie());

        b = written(new TransferAckMessage(true, 9, 400));
        // The ack has a fixed 16-byte body after the 52-byte header.
        assertEquals(52 + 16, b.limit());
        TransferAckMessage ack = (TransferAckMessage) Message.readBuffer(b);
        assertTrue(ack.isAcknowledged());
        assertEquals(9, ack.getCookie());
        assertEquals(400, ack.getOffset());
        assertFalse(((TransferAckMessage) Message.readBuffer(written(new TransferAckMessage(false, 9, 0)))).isAcknowledged());
    }

    @Test
    public void shortBuffersAreNotDecoded() {
        ByteBuffer whole = written(new TextMessage(1, "hello"));
        ByteBuffer cut = whole.duplicate();
        // The buffer is one byte short of the whole message.
        cut.limit(whole.limit() - 1);
        try {
            Message.readBuffer(cut);
            fail("message without its last byte decoded");
        } catch (BufferUnderflowException expected) {
            // A failed decode leaves the position where it started, so the caller can read again
            // once more bytes arrive.
            assertEquals("read again from the start", 0, cut.position());
        }
        // This is one byte short of the 52-byte header, so the decode fails before any length is
        // read.
        cut.limit(51);
        try {
            Message.readBuffer(cut);
            fail("header of 51 bytes decoded");
        } catch (BufferUnderflowException expected) {
        }
    }

    @Test
    public void aMessageNotDecodedIsSkippedWhole() {
        ByteBuffer progress = written(new ProgressMessage(0, 0, 10, 5));
        ByteBuffer text = written(new TextMessage(3, "next"));
        ByteBuffer both = ByteBuffer.allocate(progress.remaining() + text.remaining()).put(progress).put(text);
        both.flip();
        // A progress message gives null, but its bytes are still consumed, so the next decode
        // starts at the text message.
        assertNull(Message.readBuffer(both));
        assertEquals("next", ((TextMessage) Message.readBuffer(both)).getText());
    }

    @Test
    public void authIdentityGoesOutAsUtf8() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The identity is written as an int byte count followed by its UTF-8 bytes: é takes 2
        // bytes and 中 takes 3, so the count is 5.
        new AuthRequest("\u00e9\u4e2d", BigInteger.ONE).writeObject(new DataOutputStream(out));
        ByteBuffer b = ByteBuffer.wrap(out.toByteArray());
        byte[] id = new byte[b.getInt()];
        b.get(id);
        assertEquals("\u00e9\u4e2d", new String(id, "UTF-8"));
    }

    @Test
    public void senderWritesHigherPrioritiesFirstAndReceiverReadsThem() throws Exception {
        ServerSocketChannel server = ServerSocketChannel.open();
        // Port 0 lets the system choose a free port, which getLocalAddress then reports.
        server.bind(new InetSocketAddress("127.0.0.1", 0));
        SocketChannel out = SocketChannel.open(server.getLocalAddress());
        SocketChannel in = server.accept();

        MessageSender sender = new MessageSender(null);
        sender.setClientId("client");
        sender.setChannel(out);
        // Queued before the thread runs, so only the priority decides the order.
        for (int i = 0; i < 14; i++) sender.send(new TextMessage(i, "t" + i));
        sender.send(new TransferAckMessage(true, 1, 0));
        sender.send(new HelloMessage());
        // The sixteen messages above fill the queue, so a seventeenth is refused within the wait
        // of 1.
        assertFalse("queue is full", sender.trySendBlocking(new TextMessage(99, "late"), 1));

        final LinkedBlockingQueue<Message> got = new LinkedBlockingQueue<>();
        MessageReceived listener = new MessageReceived() {
            @Override
            public void onMessageReceived(int serverId, MessageType type, Message message) {
                got.add(message);
            }
        };
        MessageReceiver receiver = new MessageReceiver(null);
        receiver.setChannel(in);
        receiver.registerNotify(new WeakReference<>(listener));
        receiver.start();
        sender.start();

        List<MessageType> types = new ArrayList<>();
        // All 16 queued messages must arrive: HELLO first, then TRANSFER_ACK, then the texts with
        // ids 0 to 13 in the order they were queued. A poll that times out returns null and fails
        // the test at getType.
        for (int i = 0; i < 16; i++) {
            Message m = got.poll(10, TimeUnit.SECONDS);
            types.add(m.getType());
            if (i >= 2) assertEquals(i - 2, ((TextMessage) m).getId());
        }
        assertEquals(MessageType.HELLO, types.get(0));
        assertEquals(MessageType.TRANSFER_ACK, types.get(1));
        // Both threads are ended and joined before the channels close.
        sender.terminate();
        receiver.terminate();
        sender.join();
        receiver.join();
        out.close();
        server.close();
    }

    private static void await(Transfer transfer, TransferState state) throws Exception {
        // Polls every 100 ms for up to 50 rounds, about 5 s, then asserts, so a state never
        // reached fails with both states in the message.
        for (int i = 0; i < 50 && transfer.getState() != state; i++) Thread.sleep(100);
        assertEquals(state, transfer.getState());
    }

    @Test
    public void unregisteringAConnectionNotRegisteredPassesQuietly() {
        TransferService service = new TransferService();
        service.registerConnection(1, new MessageReceiver(null), new MessageSender(null));
        // Id 2 was never registered, and the call must return without throwing.
        service.unregisterConnection(2);
    }

    @Test
    public void aChunkThatCannotBeSentAbortsItsTransfer() throws Exception {
        TransferService service = new TransferService();
        service.onCreate();
        MessageSender gone = new MessageSender(null);
        // The sender is terminated before it is registered, so no chunk for this connection can be
        // written.
        gone.terminate();
        service.registerConnection(1, new MessageReceiver(null), gone);
        Transfer transfer = new Transfer(new byte[100000], "stream", "x", 100000);
        service.startTransfer(1, transfer);
        await(transfer, TransferState.WAIT_FOR_ACK);
        // Acknowledging offset 0 lets the transfer start sending chunks, and the first chunk that
        // fails moves it to ABORTED.
        service.onMessageReceived(1, MessageType.TRANSFER_ACK, new TransferAckMessage(true, transfer.getId(), 0));
        await(transfer, TransferState.ABORTED);
        service.onDestroy();
    }
}
