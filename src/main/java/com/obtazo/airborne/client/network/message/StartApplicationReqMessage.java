/*
 * Asks for an application to be started, carrying an application id, a reuse-existing flag and a
 * command-line string. The payload is two ints, then the string as a 4-byte byte count followed by
 * its bytes. Write and the buffer constructor must keep this order, and both sides use the
 * platform default charset for the string.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Request to start an application.
 */
public class StartApplicationReqMessage extends Message {
    /**
     * Constructor
     * @param neroAppId Nero App ID
     * @param useExisting Use existing running instance
     * @param commandLine Command line parameters
     */
    public StartApplicationReqMessage(int neroAppId, boolean useExisting, String commandLine) {
        super(MessageType.STARTAPP_REQ, MessagePriority.NORMAL);
        
        mNeroAppId = neroAppId;
        mUseExisting = useExisting;
        mParameters = commandLine;
    }

    StartApplicationReqMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.NORMAL);
        
        mNeroAppId = buffer.getInt();
        mUseExisting = buffer.getInt() != 0;
        int parametersSize = buffer.getInt();
        // Rejects a declared length larger than the bytes left before allocating, so a length of
        // 1,000,000 with 20 bytes remaining fails at once instead of allocating the array.
        if (parametersSize > buffer.remaining()) throw new BufferUnderflowException();
        byte[] parameterData = new byte[parametersSize];
        buffer.get(parameterData);
        mParameters = new String(parameterData);
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mNeroAppId);
        buffer.putInt(mUseExisting ? 1 : 0);
        // The prefix is the encoded byte count, so "é" under UTF-8 writes length 2, not 1.
        byte[] parameterData = mParameters.getBytes();
        buffer.putInt(parameterData.length);
        buffer.put(parameterData);
    }
    
    /**
     * @return NeroAppId
     */
    public int getNeroAppId() {
        return mNeroAppId;
    }
    
    /**
     * @return Command line parameters 
     */
    public String getParameters() {
        return mParameters;
    }
    
    /**
     * @return Use Existing application
     */
    public boolean getUseExisting() {
        return mUseExisting;
    }
    
    // ---- data fields -------------------------------------------------------------------------
    
    private int mNeroAppId;
    private String mParameters;
    private boolean mUseExisting;
}
