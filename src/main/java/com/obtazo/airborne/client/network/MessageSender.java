package com.obtazo.airborne.client.network;

import android.util.Log;

import com.obtazo.airborne.client.network.message.Message;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Writes queued messages to the channel, the higher priority first and in creation order within
 * one priority (Message.compareTo). Each message goes out as its 52-byte header followed by the
 * payload.
 */
public class MessageSender extends Thread
{
    /**
     * Queue length at which trySendBlocking waits; send always queues.
     */
    private static final int QUEUE_ROOM = 16;

    private ABConnection mParent;
    private SocketChannel mChannel;
    private String mClientId;
    private ByteBuffer mBuffer = ByteBuffer.allocate(128 * 1024);
    private volatile boolean mTerminated = false;

    private final PriorityQueue<Message> mQueue = new PriorityQueue<>();
    final Lock mLock = new ReentrantLock();
    final Condition mQueued = mLock.newCondition();
    final Condition mRoom = mLock.newCondition();

    public MessageSender(ABConnection _parent)
    {
        super("Message Sender");
        mParent = _parent;
    }

    public void setClientId(String _clientId) { mClientId = _clientId; }

    public void setChannel(SocketChannel _channel) { mChannel = _channel; }

    /**
     * Queues the message and returns at once.
     */
    public void send(Message message)
    {
        mLock.lock();
        try
        {
            mQueue.add(message);
            mQueued.signal();
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Waits up to the given seconds for room in the queue. Returns false when none came in time
     * or the sender was terminated; the message is then not queued.
     */
    public boolean trySendBlocking(Message message, int seconds)
    {
        long nanos = TimeUnit.SECONDS.toNanos(seconds);
        mLock.lock();
        try
        {
            while (!mTerminated && mQueue.size() >= QUEUE_ROOM)
            {
                if (nanos <= 0)
                    return false;
                nanos = mRoom.awaitNanos(nanos);
            }
            if (mTerminated)
                return false;
            mQueue.add(message);
            mQueued.signal();
            return true;
        }
        catch (InterruptedException e)
        {
            return false;
        }
        finally
        {
            mLock.unlock();
        }
    }

    /**
     * Stops the loop; messages still queued are dropped. The interrupt also ends a blocked write
     * (and closes the channel), as to a peer that hangs.
     */
    public void terminate()
    {
        mLock.lock();
        try
        {
            mTerminated = true;
            mQueued.signalAll();
            mRoom.signalAll();
        }
        finally
        {
            mLock.unlock();
        }
        interrupt();
    }

    @Override
    public void run()
    {
        while (!mTerminated)
        {
            Message message = null;
            mLock.lock();
            try
            {
                if (mQueue.isEmpty())
                    mQueued.await(1000, TimeUnit.MILLISECONDS);
                else
                {
                    message = mQueue.poll();
                    mRoom.signal();
                }
            }
            catch (InterruptedException ignored)
            {
            }
            finally
            {
                mLock.unlock();
            }
            if (message == null || mTerminated)
                continue;

            try
            {
                write(message);
            }
            catch (IOException e)
            {
                // The peer is gone; the connection is torn down, which terminates this thread.
                Log.e("ABClient", "Could not send message", e);
                mParent.Disconnect();
                return;
            }
        }
    }

    private void write(Message message) throws IOException
    {
        message.setClientId(mClientId);
        while (true)
        {
            ((Buffer) mBuffer).clear();
            try
            {
                message.writeBuffer(mBuffer);
                break;
            }
            catch (BufferOverflowException e)
            {
                mBuffer = ByteBuffer.allocate(mBuffer.capacity() * 2);
            }
        }
        ((Buffer) mBuffer).flip();
        while (mBuffer.hasRemaining())
            mChannel.write(mBuffer);
    }
}
