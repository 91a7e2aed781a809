package com.obtazo.airborne.client.network.message;

import com.obtazo.airborne.client.CheckApplicationReason;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Request to check the state of a certain application.
 */
public class CheckApplicationReqMessage extends Message {
    
    /** Check reason - installed */
    public final static int CHECKREASON_INSTALLED = 0x1;
    
    /** Check reason - running */
    public final static int CHECKREASON_RUNNING = 0x0;
    
    /**
     * Constructor
     * @param neroAppId Nero App ID
     * @param reason Reason for the check
     */
    public CheckApplicationReqMessage(int neroAppId, CheckApplicationReason reason) {
        super(MessageType.CHECKAPP_REQ, MessagePriority.NORMAL);
        
        mNeroAppId = neroAppId;
        mReason = reason;
    }

    /**
     * The read order (app id, then reason) must mirror write(). Otherwise both fields decode from
     * the wrong bytes.
     */
    CheckApplicationReqMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.NORMAL);
        
        mNeroAppId = buffer.getInt();
        // The reason travels as its int index. fromInt and index() must keep the same mapping on
        // both ends.
        mReason = CheckApplicationReason.fromInt(buffer.getInt());
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mNeroAppId);
        // The public constructor does not check reason, so it must be non-null or this call
        // throws.
        buffer.putInt(mReason.index());
    }
    
    /**
     * @return NeroAppId
     */
    public int getNeroAppId() {
        return mNeroAppId;
    }
    
    /**
     * @return CheckReason
     */
    public CheckApplicationReason getReason() {
        return mReason;
    }
    
    // ---- data fields -------------------------------------------------------------------------
    
    private int mNeroAppId;
    private CheckApplicationReason mReason;
}
