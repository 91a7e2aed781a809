package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Header of each individual message to send over the Network.
 */
class MessageHeader {

    /**
     * Gets the header id.
     * @return id
     */
    public byte[] getId() {
        // Returns the stored array itself, so changes to it alter this header.
        return mId;
    }

    /**
     * Gets the total size of the corresponding message.
     * @return total size
     */
    public int getSize() {
        return mSize;
    }

    /**
     * Gets the message type.
     * @return type
     */
    public MessageType getType() {
        return mType;
    }
    
    /**
     * Gets the version of the message header.
     * @return version
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * Read the next message header from buffer.
     * @param buffer
     * @return MessageHeader
     * @throws BufferUnderflowException 
     */
    public static MessageHeader read(ByteBuffer buffer) throws BufferUnderflowException {
        // Reads in wire order and consumes exactly 52 bytes. An unknown type code yields a null
        // type instead of throwing, and readBuffer rejects it.
        MessageHeader header = new MessageHeader();
        header.mId = new byte[40];
        buffer.get(header.mId);
        header.mType = MessageType.fromInt(buffer.getInt());
        header.mVersion = buffer.getInt();
        header.mSize = buffer.getInt();
        
        return header;
    }
    
    private MessageHeader() {}
    
    private byte[] mId;
    private MessageType mType;
    private int mVersion;
    private int mSize;
}
