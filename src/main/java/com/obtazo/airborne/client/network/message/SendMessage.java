/*
 * Builds a TEXT-type message whose payload is the id followed by a length-prefixed fixed text; a
 * received instance keeps mId at 0.
 */
package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SendMessage extends Message {
    
    private int mId;
    
    public SendMessage(int id) {
        super(MessageType.TEXT, MessagePriority.NORMAL);
        mId = id;
    }
    
    SendMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.NORMAL);
    }

    @Override
    protected void write(ByteBuffer buffer) {
        buffer.putInt(mId);
        
        String test = "Check Server State";
        
        // The prefix is the encoded byte count, not the char count.
        buffer.putInt(test.getBytes().length);
        buffer.put(test.getBytes());
    }
}
