package com.obtazo.airborne.client.network;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.util.Pair;

import com.obtazo.airborne.client.network.message.HashType;
import com.obtazo.airborne.client.network.message.Message;
import com.obtazo.airborne.client.network.message.MessageType;
import com.obtazo.airborne.client.network.message.ProgressMessage;
import com.obtazo.airborne.client.network.message.TransferAckMessage;
import com.obtazo.airborne.client.network.message.TransferCancelMessage;
import com.obtazo.airborne.client.network.message.TransferDataMessage;
import com.obtazo.airborne.client.network.message.TransferRequestMessage;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Transfer service is a background service which manages all transfers. Clients must register with the
 * transfer service to gain access to client network channels. This service is the private business of
 * ConnectionService and must not be used by clients. Only interfaces exposed from ConnectionService
 * are intended for clients.
 * This service manages all background threads to do actual transfer.
 */
public class TransferService extends Service implements MessageReceived {
    /**
     * Debug message
     */
    private static final String TRANSFER_SVC_TAG = "TransferService";
    /**
     * Safe binder
     */
    private final IBinder mBinder = new TransferBinder();
    /**
     * Connection registry
     */
    private Map<Integer, ConnectionInfo> mConnectionReg = new ConcurrentHashMap<>();
    /**
     * Transfer progress information
     */
    private TransferProgress mProgress = new TransferProgress();
    /**
     * Lock to protect transfer queue
     */
    final Lock mLock = new ReentrantLock();
    /**
     * Lock condition
     */
    final Condition mStateChanged = mLock.newCondition();
    /**
     * Transfer queue
     */
    private Queue<Pair<Integer, Transfer>> mTransferQueue;
    /**
     * Transfer thread
     */
    private Thread mTransferThread;
    /**
     * mTerminate boolean value
     */
    volatile boolean mTerminated;
    /**
     * Cancel transfer has been started
     */
    volatile boolean mCancelTransfer = false;
    /**
     * constructs transfer service object
     */
    public TransferService() {
        // Stays true until onCreate starts the worker, so the service counts as terminated before
        // creation and after destruction.
        mTerminated = true;
    }

    /**
     * lifecycle notification onCreate
     */
    @Override
    public void onCreate() {
        mTerminated = false;
        mTransferQueue = new LinkedBlockingQueue<>();
        mTransferThread = new TransferThread("Transfer", Thread.MAX_PRIORITY);
        mTransferThread.start();
    }

    /**
     * lifecycle notification onDestroy
     */
    @Override
    public void onDestroy() {
        try {
            // The flag is set under the lock, and the worker is both interrupted and signalled, so
            // a worker in await wakes and sees mTerminated before its next pass.
            mLock.lock();
            mTerminated = true;
            mTransferThread.interrupt();
            mStateChanged.signal();
        } finally {
            mLock.unlock();
        }
        try {
            // The worker must have exited before the queue and registry are cleared below, because
            // it still reads both while running.
            mTransferThread.join();
        } catch (InterruptedException e) {

        }
        mTransferThread = null;
        mTransferQueue.clear();
        mConnectionReg.clear();
        super.onDestroy();
    }

    /**
     * Register connection object with this transfer service
     *
     * @param messageReceiver Registering client's message receiver
     */
    public void registerConnection(int key, MessageReceiver messageReceiver,
                                   MessageSender messageSender) {
        // A duplicate key is ignored, so the first receiver and sender stay in use and no second
        // notify is registered.
        if (mConnectionReg.get(key) != null) {
            Log.w(TRANSFER_SVC_TAG, "Connection already registered.");
            return;
        }
        // The same cookies come back to unregisterConnection, where a value of 0 means nothing is
        // registered for that type.
        ConnectionInfo connectionInfo = new ConnectionInfo();
        connectionInfo.mAckCookie = messageReceiver.registerNotify(MessageType.TRANSFER_ACK,
                this);
        connectionInfo.mCancelCookie = messageReceiver.registerNotify(
                MessageType.TRANSFER_CANCEL, this);
        connectionInfo.mMessageReceiver = messageReceiver;
        connectionInfo.mMessageSender = messageSender;
        mConnectionReg.put(key, connectionInfo);
    }

    /**
     * Unregister connection object
     */
    public void unregisterConnection(int key) {
        ConnectionInfo connectionInfo = mConnectionReg.remove(key);
        if (connectionInfo == null)
            return;
        if (connectionInfo.mAckCookie != 0) {
            connectionInfo.mMessageReceiver.unregisterNotify(
                    MessageType.TRANSFER_ACK, connectionInfo.mAckCookie);
        }
        if (connectionInfo.mCancelCookie != 0) {
            connectionInfo.mMessageReceiver.unregisterNotify(
                    MessageType.TRANSFER_CANCEL, connectionInfo.mCancelCookie);
        }
    }

    /**
     * Sets transfer size
     *
     * @param size New transfer size
     */
    public void setTransferSize(long size) {
        mProgress.total = size;
        // Progress restarts at 0 for each new total, and later chunks, resumes and finishes add to
        // it, each under the lock of mProgress (the worker and the receiver both add).
        synchronized (mProgress) { mProgress.progress = 0; }
    }

    /**
     * Starts transfering data items. This method puts the transfer in the transfer queue.
     *
     * @param transfer Transfer item
     */
    public boolean startTransfer(int key, Transfer transfer) {
        if (mConnectionReg.get(key) == null)
            return false;

        // The cancel flag is cleared first, because addTransferToQueue would otherwise abort this
        // new entry as it is queued.
        mCancelTransfer = false;
        addTransferToQueue(new Pair<>(key, transfer));
        return true;
    }

    /**
     * Cancels the transfer
     * @param id id of the transfer to be cancelled
     *
     */
    public void cancelTransfer(int id) {
        Pair<Integer, Transfer> entry = this.getRemoveTransferFromQueue(id);
        if (entry != null)
            entry.second.close();
    }
    /**
     * Add transfer to the queue
     *
     * @param entry Transfer queue entry
     */
    private void addTransferToQueue(Pair<Integer, Transfer> entry) {
        try {
            mLock.lock();
            // While a cancel is pending, every entry that passes through here is closed and marked
            // ABORTED, including the worker's re-queues. The worker then drops each one when it
            // next polls it.
            if (mCancelTransfer && entry != null) {
                entry.second.close();
                entry.second.setState(TransferState.ABORTED);
            }
            mTransferQueue.add(entry);
            // This wakes the worker if it is waiting in run, so new or changed entries are handled
            // without the 1000 ms timeout.
            mStateChanged.signal();
        } finally {
            mLock.unlock();
        }
    }

    /**
     * Removes entry from transfer queue associated with the given transfer id
     *
     * @param queueId Transfer queue item id
     * @return Transfer queue item
     */
    private Pair<Integer, Transfer> getRemoveTransferFromQueue(int queueId) {
        // Returns null when no queued transfer has this id, and only the first match is removed.
        Pair<Integer, Transfer> entry = null;
        try {
            mLock.lock();
            Iterator<Pair<Integer, Transfer>> it = mTransferQueue.iterator();
            while (it.hasNext()) {
                Pair<Integer, Transfer> item = it.next();
                if (item.second.getId() != queueId)
                    continue;
                entry = item;
                it.remove();
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mLock.unlock();
        }
        return entry;
    }

    /**
     * Message handler method
     *
     * @param messageType message type
     * @param message     Message object
     */
    @Override
    public void onMessageReceived(int key, MessageType messageType,
                                  Message message) {
        if (message == null)
            return;

        if (mConnectionReg.get(key) == null)
            return;

        switch (messageType) {
            case TRANSFER_ACK:
                TransferAckMessage ackMessage = (TransferAckMessage) message;
                // The ack cookie is matched against the transfer id sent in the
                // TransferRequestMessage.
                Pair<Integer, Transfer> transferItem = getRemoveTransferFromQueue(ackMessage.getCookie());
                if (transferItem == null)
                    break;
                if (ackMessage.isAcknowledged()) {
                    long offset = ackMessage.getOffset();
                    // If the peer already has the whole object, it is finished at once and its
                    // full size counts as progress.
                    if (offset >= transferItem.second.getSize()) {
                        transferItem.second.setState(TransferState.FINISHED);
                        synchronized (mProgress) { mProgress.progress += transferItem.second.getSize(); }
                    } else {
                        if (transferItem.second.open()) {
                            transferItem.second.setState(TransferState.TRANSFERRING);
                            // A nonzero offset resumes the transfer. For example, with a size of
                            // 1000 and an ack offset of 400, SetOffset returns 400, progress grows
                            // by 400, and chunks are read from 400 on.
                            if (offset != 0) {
                                long set = transferItem.second.SetOffset(offset);
                                synchronized (mProgress) { mProgress.progress += set; }
                            }
                        } else
                            transferItem.second.setState(TransferState.ABORTED);
                    }
                } else {
                    transferItem.second.setState(TransferState.ABORTED);
                }
                // The entry is re-queued in every outcome so the worker acts on its new state.
                // FINISHED and ABORTED entries then leave the queue on their next poll.
                addTransferToQueue(transferItem);
                break;
            case TRANSFER_CANCEL:
                TransferCancelMessage cancelMessage = (TransferCancelMessage) message;
                transferItem = getRemoveTransferFromQueue(cancelMessage.getCookie());
                if (transferItem == null)
                    break;
                // The transfer is closed before being marked ABORTED, and it is re-queued so the
                // worker logs it and drops it.
                transferItem.second.close();
                transferItem.second.setState(TransferState.ABORTED);
                addTransferToQueue(transferItem);
                break;
            default:
                Log.w(TRANSFER_SVC_TAG, "Unhandled Message: " + messageType.toString());
                break;
        }
    }

    /**
     * Cancels the transfer
     */
    public void cancelTransfer() {
        // This only sets the flag. Queued entries are aborted as they are next re-added, and the
        // next startTransfer clears the flag.
        mCancelTransfer = true;
    }

    /**
     * onBind message
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Transfer background thread
     */
    private class TransferThread extends Thread {
        /**
         * Buffer used when transferring data
         */
        private byte mBuffer[] = new byte[64511];

        /**
         * Reads the next chunk, updates progress and builds the data message for it
         */
        private TransferDataMessage ProcessNextChunk(Transfer transfer, TransferProgress progress) {
            // The offset is taken before reading, so the message carries the position where this
            // chunk starts.
            long offset = transfer.getOffset();
            TransferDataMessage message = null;
            int size = transfer.readChunk(mBuffer);
            // A size of 0 or less produces no message and adds no progress.
            if (size > 0) {
                synchronized (progress) { progress.progress += size; }
                // The buffer is reused for every chunk, so only the bytes just read are copied
                // into the message.
                message = new TransferDataMessage(transfer.getId(), offset,
                        Arrays.copyOf(mBuffer, size));
            }
            return message;
        }

        /**
         * Constructor of this class
         */
        public TransferThread(String name, int priority) {
            super(name);
            setPriority(priority);
        }

        /**
         * Thread run
         */
        @Override
        public void run() {
            while (!mTerminated) {
                Pair<Integer, Transfer> tempTransferItem = null;
                try {
                    mLock.lock();
                    // Only the head is examined, so a head in WAIT_FOR_ACK holds back every entry
                    // behind it. The timed wait rechecks mTerminated at least once a second.
                    if (mTransferQueue.isEmpty()
                            || mTransferQueue.peek().second.getState() == TransferState.WAIT_FOR_ACK) {
                        mStateChanged.await(1000, TimeUnit.MILLISECONDS);
                    } else {
                        tempTransferItem = mTransferQueue.poll();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mLock.unlock();
                }
                if (tempTransferItem == null)
                    continue;
                Transfer transfer = tempTransferItem.second;
                ConnectionInfo si = mConnectionReg.get(tempTransferItem.first);
                // An entry whose connection has been unregistered is dropped without being
                // re-queued.
                if (si == null)
                    continue;

                MessageSender ms = si.mMessageSender;
                // The polled entry has left the queue, so a case that does not re-add it ends that
                // transfer's life here.
                switch (transfer.getState()) {
                    case WAITING:
                        // The entry is marked and re-queued before the request is sent, so an ack
                        // that arrives straight away still finds it in the queue.
                        transfer.setState(TransferState.WAIT_FOR_ACK);

                        //Re-queue to wait for the acknowledgement
                        addTransferToQueue(tempTransferItem);

                        //sending a transfer request
                        TransferRequestMessage reqMessage = new TransferRequestMessage(
                                transfer.getObject(), transfer.getMimeType(),
                                transfer.getSize(), HashType.NONE, null, transfer.getId()
                        );
                        Log.d("MSG", "-> REQ :" + transfer.getId());
                        ms.send(reqMessage);
                        break;
                    case TRANSFERRING:
                        TransferDataMessage dataMessage = ProcessNextChunk(transfer, mProgress);
                        // The entry is re-queued before sending, so the next chunk follows in turn
                        // after other queued entries.
                        addTransferToQueue(tempTransferItem);

                        //Put transfer data message and update progress
                        if (dataMessage != null && ms.trySendBlocking(dataMessage, 60)) {
                            si.mMessageReceiver.notifyProgress(new ProgressMessage(0, 0, mProgress.total, mProgress.progress));
                        } else if (dataMessage != null) {
                            // The chunk was read but not sent, so the peer's copy would have a gap:
                            // the transfer ends as aborted and the chunk no longer counts.
                            transfer.close();
                            transfer.setState(TransferState.ABORTED);
                            synchronized (mProgress) { mProgress.progress -= dataMessage.getSize(); }
                        }
                        break;
                    case FINISHED:
                        Log.d(TRANSFER_SVC_TAG,
                                "Transfer finished: 0x"
                                        + Integer.toHexString(transfer.getId()));
                        si.mMessageReceiver.notifyProgress(new ProgressMessage(0, 0, mProgress.total, mProgress.progress));
                        break;
                    case ABORTED:
                        Log.d(TRANSFER_SVC_TAG,
                                "Transfer aborted: 0x"
                                        + Integer.toHexString(transfer.getId()));
                        break;
                    default:
                        // Any other state is put back unchanged.
                        addTransferToQueue(tempTransferItem);
                }
            }
        }
    }

    /**
     * Per connection info
     */
    private class ConnectionInfo {
        /**
         * Message sender
         */
        public MessageSender mMessageSender;
        /**
         * Message Receiver
         */
        public MessageReceiver mMessageReceiver;
        /**
         * Connection acknowledgement cookie
         */
        public int mAckCookie = 0;
        /**
         * Cancel connection cookie
         */
        public int mCancelCookie = 0;
    }

    /**
     * Safe binder for this service
     */
    public class TransferBinder extends Binder {
        /**
         * Get a converted Service object
         *
         * @return Transfer service
         */
        TransferService getService() {
            return TransferService.this;
        }
    }
}
