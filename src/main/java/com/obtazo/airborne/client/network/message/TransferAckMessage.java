package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Answers a transfer request. The payload is the int cookie, an int accept flag (1 accepted, 0
 * refused) and the long offset from which the data is wanted.
 */
public class TransferAckMessage extends Message {

    /**
     * Constructor.
     * @param accept True to accept the transfer
     * @param cookie Cookie of the transfer request
     * @param offset Offset to resume from
     */
    public TransferAckMessage(boolean accept, int cookie, long offset) {
        super(MessageType.TRANSFER_ACK, MessagePriority.HIGH);

        mAccept = accept;
        mCookie = cookie;
        mOffset = offset;
    }

    TransferAckMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.HIGH);

        mCookie = buffer.getInt();
        mAccept = buffer.getInt() != 0;
        mOffset = buffer.getLong();
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mCookie);
        buffer.putInt(mAccept ? 1 : 0);
        buffer.putLong(mOffset);
    }

    /**
     * @return true if the transfer was accepted
     */
    public boolean isAcknowledged() {
        return mAccept;
    }

    /**
     * @return Cookie of the transfer
     */
    public int getCookie() {
        return mCookie;
    }

    /**
     * @return Offset to resume from
     */
    public long getOffset() {
        return mOffset;
    }

    // ---- data fields -------------------------------------------------------------------------

    private boolean mAccept;
    private int mCookie;
    private long mOffset;
}
