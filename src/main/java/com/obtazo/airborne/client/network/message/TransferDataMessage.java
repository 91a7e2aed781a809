package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Message carrying a block of transfer data.
 */
public class TransferDataMessage extends Message {
    
    /**
     * Constructor.
     * @param cookie Transfer Cookie
     * @param offset Offset data in file
     * @param data Bytes to transfer
     */
    public TransferDataMessage(int cookie, long offset, byte[] data) {
        super(MessageType.TRANSFER_DATA, MessagePriority.HIGH);
        
        mCookie = cookie;
        mOffset = offset;
        // The array is kept as given, not copied. Changing it before writing changes the bytes
        // sent.
        mData = data;
    }

    /**
     * The payload is cookie int, offset long, length int, then the data: a 16-byte prefix. 1000
     * data bytes give 1016 payload bytes and 1068 in total.
     */
    TransferDataMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.HIGH);
        
        // read data
        mCookie = buffer.getInt();
        mOffset = buffer.getLong();
        int size = buffer.getInt();
        // An oversized length throws before allocation. A negative length fails at the array
        // allocation instead.
        if (size > buffer.remaining()) throw new BufferUnderflowException();
        mData = new byte[size];
        buffer.get(mData);
    }

    /**
     * @return Size of data bytes to transfer
     */
    public int getSize() {
        return mData.length;
    }
    
    @Override
    protected void write(ByteBuffer buffer) {
        // write data
        buffer.putInt(mCookie);
        buffer.putLong(mOffset);
        buffer.putInt(mData.length);
        buffer.put(mData);
    }
    
    /**
     * @return Transfer cookie
     */
    public int getCookie() {
        return mCookie;
    }
    
    /** 
     * @return The bytes to transfer
     */
    public byte[] getData() {
        // Returns the stored array itself, not a copy.
        return mData;
    }
    
    /**
     * @return The offset within the file  
     */
    public long getOffset() {
        return mOffset;
    }
    
    // --- fields -------------------------------------------------------------------------------
    
    private int mCookie;
    private long mOffset;
    private byte[] mData; 
}
