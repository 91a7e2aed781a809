package com.obtazo.airborne.client.network;

import android.util.Log;

import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Reads whole messages from the channel and hands each to the listeners: those registered
 * through a WeakReference get every message, those registered for a type get messages of that
 * type. When the server closes the channel, the connection is disconnected.
 */
public class MessageReceiver extends Thread
{
    private static final int HEADER_SIZE = 52;

    private ABConnection mParent;
    private SocketChannel mChannel;
    private int mServerId = -1;
    private volatile boolean mTerminated = false;
    private ByteBuffer mBuffer = ByteBuffer.allocate(128 * 1024);

    /**
     * Cookies start at 1; callers treat 0 and -1 as "nothing registered".
     */
    private final AtomicInteger mNextCookie = new AtomicInteger();
    private final Map<Integer, WeakReference<MessageReceived>> mNotifies = new ConcurrentHashMap<>();
    private final Map<Integer, MessageReceived> mTypeNotifies = new ConcurrentHashMap<>();
    private final Map<Integer, MessageType> mTypes = new ConcurrentHashMap<>();

    public MessageReceiver(ABConnection _parent)
    {
        super("Message Receiver");
        mParent = _parent;
    }

    public void setServerId(int _serverId) { mServerId = _serverId; }

    public void setChannel(SocketChannel _channel) { mChannel = _channel; }

    /**
     * Registers a listener for every message.
     * @return cookie for unregisterNotify
     */
    public int registerNotify(WeakReference<MessageReceived> notify)
    {
        int cookie = mNextCookie.incrementAndGet();
        mNotifies.put(cookie, notify);
        return cookie;
    }

    /**
     * Registers a listener for the messages of one type.
     * @return cookie for unregisterNotify
     */
    public int registerNotify(MessageType type, MessageReceived notify)
    {
        int cookie = mNextCookie.incrementAndGet();
        mTypes.put(cookie, type);
        mTypeNotifies.put(cookie, notify);
        return cookie;
    }

    public void unregisterNotify(int cookie)
    {
        mNotifies.remove(cookie);
        mTypeNotifies.remove(cookie);
        mTypes.remove(cookie);
    }

    public void unregisterNotify(MessageType type, int cookie)
    {
        if (mTypes.get(cookie) == type)
            unregisterNotify(cookie);
    }

    /**
     * Hands a locally made progress to the listeners as if it had been received.
     */
    public void notifyProgress(ProgressMessage message)
    {
        dispatch(message);
    }

    /**
     * Ends the loop. The interrupt also ends a blocked read (and closes the channel).
     */
    public void terminate()
    {
        mTerminated = true;
        interrupt();
    }

    @Override
    public void run()
    {
        try
        {
            while (!mTerminated)
            {
                if (mChannel.read(mBuffer) < 0)
                    break;
                ((Buffer) mBuffer).flip();
                while (mBuffer.remaining() >= HEADER_SIZE)
                {
                    int start = mBuffer.position();
                    int size = mBuffer.getInt(start + HEADER_SIZE - 4);
                    if (size < HEADER_SIZE)
                        throw new IOException("Invalid message size " + size);
                    if (size > mBuffer.remaining())
                    {
                        if (size > mBuffer.capacity())
                        {
                            ByteBuffer larger = ByteBuffer.allocate(size);
                            larger.put(mBuffer);
                            ((Buffer) larger).flip();
                            mBuffer = larger;
                        }
                        break;
                    }
                    ByteBuffer one = mBuffer.duplicate();
                    ((Buffer) one).limit(start + size);
                    ((Buffer) mBuffer).position(start + size);
                    Message message = null;
                    try
                    {
                        message = Message.readBuffer(one);
                    }
                    catch (RuntimeException e)
                    {
                        Log.w("ABClient", "Dropped malformed message", e);
                    }
                    if (message != null)
                        dispatch(message);
                }
                mBuffer.compact();
            }
        }
        catch (IOException e)
        {
            if (!mTerminated)
                Log.e("ABClient", "Could not read from server", e);
        }
        // Closed by the server (or broken), not by our own teardown.
        if (!mTerminated)
            mParent.Disconnect();
    }

    private void dispatch(Message message)
    {
        MessageType type = message.getType();
        for (WeakReference<MessageReceived> ref : mNotifies.values())
        {
            MessageReceived notify = ref.get();
            if (notify != null)
                notify.onMessageReceived(mServerId, type, message);
        }
        for (Map.Entry<Integer, MessageReceived> entry : mTypeNotifies.entrySet())
        {
            if (mTypes.get(entry.getKey()) == type)
                entry.getValue().onMessageReceived(mServerId, type, message);
        }
    }
}
