/*
 * Carries the answer to an application check as two 4-byte ints: an application id, then a result
 * flag. The buffer constructor reads them in the same order that write puts them, so the two must
 * change together. Message.readBuffer has already consumed the 52-byte header before that
 * constructor runs.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class CheckApplicationAckMessage extends Message {
    
    CheckApplicationAckMessage(int neroAppId, boolean result) {
        super(MessageType.CHECKAPP_ACK, MessagePriority.HIGH);
        
        mNeroAppId = neroAppId;
        mResult = result;
    }

    CheckApplicationAckMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.HIGH);
        
        mNeroAppId = buffer.getInt();
        // Any nonzero int counts as success, while write only emits 1 or 0.
        mResult = buffer.getInt() != 0;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mNeroAppId);
        buffer.putInt(mResult ? 1 : 0);
    }
    
    /**
     * @return NeroAppId 
     */
    public int getNeroAppId() {
        return mNeroAppId;
    }
    
    /**
     * @return true if the check succeeded, otherwise false
     */
    public boolean isSuccess() {
        return mResult;
    }
    
    // ---- data fields -------------------------------------------------------------------------
    
    private int mNeroAppId;
    private boolean mResult;
}
