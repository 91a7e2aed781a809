package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Contains progress data.
 */
public class ProgressMessage extends Message {
    
    /**
     * Constructor.
     * @param id Progress id
     * @param min Minimum progress
     * @param max Maximum progress
     * @param progress Progress value
     */
    public ProgressMessage(int id, long min, long max, long progress) {
        // There is no check that min <= progress <= max; the values are stored as given.
        super(MessageType.PROGRESS, MessagePriority.NORMAL);

        mId = id;
        mMin = min;
        mMax = max;
        mProgress = progress;
    }
    
    /**
     * The payload is 28 bytes: an int id, then min, max and progress as longs. The order must
     * mirror write(). readBuffer has no PROGRESS case.
     */
    ProgressMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.NORMAL);
        
        mId = buffer.getInt();
        mMin = buffer.getLong();
        mMax = buffer.getLong();
        mProgress = buffer.getLong();
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mId);
        buffer.putLong(mMin);
        buffer.putLong(mMax);
        buffer.putLong(mProgress);
    }
    
    /**
     * @return Progress id
     */
    public int getId() {
        return mId;
    }
    
    /**
     * @return Max value
     */
    public long getMax() {
        return mMax;
    }
    
    /**
     * @return Min value
     */
    public long getMin() {
        return mMin;
    }
    
    /**
     * @return Progress value
     */
    public long getProgress() {
        return mProgress;
    }
    
    // ---- data fields -------------------------------------------------------------------------
    
    private int mId;
    private long mMin;
    private long mMax;
    private long mProgress;
}
