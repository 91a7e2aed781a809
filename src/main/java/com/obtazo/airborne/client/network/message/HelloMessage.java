/*
 * Greeting message with an empty payload, queued at network priority; the buffer constructor
 * consumes no bytes past the header.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Greeting message without payload.
 */
public class HelloMessage extends Message {
    
    /**
     * Constructor.
     */
    public HelloMessage() {
        super(MessageType.HELLO, MessagePriority.NETWORK);
    }

    HelloMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.NETWORK);
    }

    @Override
    protected void write(ByteBuffer buffer) {
        // no current data
    }
}
