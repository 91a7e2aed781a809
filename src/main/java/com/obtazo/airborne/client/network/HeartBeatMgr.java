/*
 * Thread that watches a connection for silence. Each two-second wait with no notifyAlive adds one
 * to a miss count; going past the maximum calls the parent's onHeartBeatTimeout once and ends the
 * loop. notifyAlive and the loop share mHeartBeatTime under mLock, with -1 serving as the alive
 * flag.
 */
package com.obtazo.airborne.client.network;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HeartBeatMgr extends Thread
{
    private ABConnection mParent = null;
    /**
     * Starts true and is cleared by run itself, so it reads false only while the loop runs.
     */
    private volatile boolean mTerminated = true;
    private int     mHeartBeatTime = 0;
    private int mMaxHeartBeatTime = 0;
    private int mServerId;

    public HeartBeatMgr(ABConnection _parent)
    {
        super("Heart Beat Mgr");
        mParent = _parent;
    }

    // Condition variable protected by mLock
    final Lock          mLock = new ReentrantLock();
    final Condition     mStateChanged = mLock.newCondition();

    public void notifyAlive()
    {
        try
        {
            mLock.lock();
            // -1 marks that the server was heard from; the signal wakes a waiting loop so it
            // resets the count at once.
            mHeartBeatTime = -1;
            mStateChanged.signal();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            mLock.unlock();
        }
    }

    public void run()
    {
        mTerminated = false;
        while(!mTerminated)
        {
            try
            {
                mLock.lock();
                // A pending -1 skips the wait, so an alive signal never has to sit through a full
                // period.
                if (mHeartBeatTime != -1) {
                    try {
                        mStateChanged.await(2000, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                if(mHeartBeatTime == -1)
                {
                    mHeartBeatTime = 0;
                }
                else
                {
                    mHeartBeatTime ++;
                    // With a maximum of 3, the fourth silent wait in a row, about eight seconds,
                    // fires the timeout; a maximum of 0 fires after the first.
                    if(mHeartBeatTime > mMaxHeartBeatTime)
                    {
                        mHeartBeatTime = 0;
                        mParent.onHeartBeatTimeout(mServerId);
                        mTerminated = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mLock.unlock();
            }
        }
    }

    public void setHeartBeat(int heartBeatTime)
    {
        mMaxHeartBeatTime = heartBeatTime;
        mHeartBeatTime = 0;
    }
    public void setServerId(int _SerId) { mServerId = _SerId;}

    public void terminate()
    {
        // Nothing is signalled, so a waiting loop sees this only when its two-second wait ends.
        mTerminated = true;
    }
}
