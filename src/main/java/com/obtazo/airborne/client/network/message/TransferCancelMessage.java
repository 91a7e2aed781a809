package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Message used to fully cancel a file transfer.
 */
public class TransferCancelMessage extends Message {
    
    /**
     * The only payload is the 4-byte cookie that identifies the transfer being cancelled.
     * readBuffer has no TRANSFER_CANCEL case.
     */
    TransferCancelMessage(int cookie) {
        super(MessageType.TRANSFER_CANCEL, MessagePriority.HIGH);
        
        mCookie = cookie;
    }

    /**
     * Reads the single cookie int that write() puts out.
     */
    TransferCancelMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.HIGH);
        
        mCookie = buffer.getInt();
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mCookie);
    }

    /**
     * @return The cookie to identify the corresponding transfer.
     */
    public int getCookie() {
        return mCookie;
    }

    // ---- data fields -------------------------------------------------------------------------
    
    private int mCookie;
}
