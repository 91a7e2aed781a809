/*
 * Reports the outcome of an application start as three 4-byte ints: application id, started flag
 * and result code. Reading and writing use that same order. It is queued at high priority, which
 * Message.compareTo compares before sequence numbers.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class StartApplicationAckMessage extends Message {
    
    /**
     * Package-private, so only code in this package can build one for sending.
     */
    StartApplicationAckMessage(int neroAppId, boolean isStarted, int resultCode) {
        super(MessageType.STARTAPP_ACK, MessagePriority.HIGH);
        
        mNeroAppId = neroAppId;
        misStarted = isStarted;
        mResultCode = resultCode;
    }

    StartApplicationAckMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.HIGH);
        
        mNeroAppId = buffer.getInt();
        // Any nonzero value means started, while write emits only 1 or 0.
        misStarted = buffer.getInt() != 0;
        mResultCode = buffer.getInt();
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mNeroAppId);
        buffer.putInt(misStarted ? 1 : 0);
        buffer.putInt(mResultCode);
    }
    
    /**
     * @return NeroAppId 
     */
    public int getNeroAppId() {
        return mNeroAppId;
    }
    
    /**
     * @return true if the application was started, otherwise false
     */
    public boolean isStarted() {
        return misStarted;
    }
    
    /**
     * @return Result code
     */
    public int getResultCode() {
        return mResultCode;
    }
    
    // ---- data fields -------------------------------------------------------------------------
    
    private int mNeroAppId;
    private boolean misStarted;
    private int mResultCode;
}
