package com.obtazo.airborne.client.network.message;

import android.util.Log;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a single message to be send or received over the network.
 * Messages need to contain MessageHeader data and should be read and written by passing a ByteBuffer.
 */
public abstract class Message implements Comparable<Message> {

    /**
     * Compares Message against another.
     */
    @Override
    public int compareTo(Message m) {
        // Messages order by priority index first. Within one priority, the lower sequence number
        // (created earlier) sorts first.
        return mPriority == m.mPriority ? mSeqNo - m.mSeqNo : mPriority.index() - m.mPriority.index();
    }

    /**
     * Sets ClientId on message.
     * @param clientId Client id
     */
    public void setClientId(String clientId) {
        // The id is always exactly 40 bytes: shorter ids are zero-padded and longer ones
        // truncated. A 24-byte id gets 16 trailing zeros. Bytes use the platform default charset.
        mClientId = Arrays.copyOf(clientId.getBytes(), 40);
    }
    
    /**
     * Write Message to given byte buffer.
     * @param buffer Buffer for storing data
     * @return Size of written data
     */
    public final int writeBuffer(ByteBuffer buffer) {
        // Header, payload, then size patch, in that order. The size is only known after the
        // payload is written. setClientId must be called first, or the header write fails on a
        // null id.
        writeHeader(buffer);
        write(buffer);
        return finishMessage(buffer);
    }
    
    /**
     * Read Message from given byte buffer.
     * @param buffer Data buffer
     * @return Message or null
     * @throws BufferUnderflowException on not enough data
     */
    public static Message readBuffer(ByteBuffer buffer) throws BufferUnderflowException {
        Message m = null;
        
        // get header (40 byte id + type, version, size)
        int start = buffer.position();
        if (buffer.remaining() < 52) throw new BufferUnderflowException();
        MessageHeader header = MessageHeader.read(buffer);
        // a payload still partly missing leaves the buffer as it was, so the read can be retried
        if (header.getSize() - 52 > buffer.remaining()) {
            ((Buffer) buffer).position(start);
            throw new BufferUnderflowException();
        }
        
        // verify version and type (the length was checked above) and get message
        if (header.getVersion() == VERSION && header.getType() != null) {
            switch (header.getType()) {
                case HELLO:
                    m = new HelloMessage(header, buffer);
                    break;
                case TEXT:
                    m = new TextMessage(header, buffer);
                    break;
                case CHECKAPP_ACK:
                    m = new CheckApplicationAckMessage(header, buffer);
                    break;
                case STARTAPP_ACK:
                    m = new StartApplicationAckMessage(header, buffer);
                    break;
                case TRANSFER_ACK:
                    m = new TransferAckMessage(header, buffer);
                    TransferAckMessage ack = (TransferAckMessage) m;
                    Log.d("MSG", "<- ACK :" + ack.getCookie());
                    break;
                case TRANSFER_REQ:
                    m = new TransferRequestMessage(header, buffer);
                    break;
                case TRANSFER_DATA:
                    m = new TransferDataMessage(header, buffer);
                    break;
            }
        }
        // the payload of a message not decoded here is skipped
        if (m == null && header.getSize() > 52) ((Buffer) buffer).position(start + header.getSize());
        
        return m;
    }
    
    /**
     * Get sequence number of message.
     * Messages with same priority will be handled in order based on their sequence number.
     * @return sequence number
     */
    public final int getSequenceNo() {
        return mSeqNo;
    }
    
    /**
     * Get MessageType of Message.
     * @return message type
     */
    public final MessageType getType() {
        return mType; 
    }

    /**
     * If a message is restricted it should be handled with great care to avoid sending it by accident.
     * @return True if message is restricted
     */
    public final boolean isRestricted() {
        return mRestricted;
    }
    
    /**
     * Sets restriction status of message.
     * @param restricted 
     */
    public void setRestricted(boolean restricted) {
        mRestricted = restricted;
    }
    
    /**
     * Constructor.
     * @param type Message type
     * @param priority Message priority during processing
     */
    Message(MessageType type, MessagePriority priority) {
        mType = type;
        mPriority = priority;
        mRestricted = false;
    }

    /**
     * Write the message data to the ByteBuffer.
     * @param buffer
     */
    protected abstract void write(ByteBuffer buffer);

    private final void writeHeader(ByteBuffer buffer) {
        buffer.put(mClientId, 0, 40);
        buffer.putInt(mType.index());
        buffer.putInt(VERSION);
        ((Buffer) buffer).mark();
        // Placeholder, overwritten by finishMessage.
        buffer.putInt(0);
    }
    
    private final int finishMessage(ByteBuffer buffer) {
        // The position counts from the buffer start, so this is the message size only if writing
        // began at position 0. Example: hello = 52, a 100-byte transfer data block = 52 + 16 + 100
        // = 168.
        int size = buffer.position();
        ((Buffer) buffer).reset();
        // Overwrites the placeholder at the marked spot. The next line restores the end position
        // so later writes follow the message.
        buffer.putInt(size);
        ((Buffer) buffer).position(size);
        return size;
    }
    
    private static final int VERSION = 0x1; 
 
    /**
     * Shared by every instance on every thread; the atomic increment keeps numbers unique.
     */
    private static AtomicInteger SequenceNumber = new AtomicInteger();
    
    /**
     * Taken at construction, so received messages also consume a number.
     */
    private final int mSeqNo = SequenceNumber.incrementAndGet();
    private byte[] mClientId;
    
    private MessageType mType;
    private MessagePriority mPriority;
    private boolean mRestricted;
}
