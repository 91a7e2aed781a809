package com.obtazo.airborne.client.network.message;

import com.obtazo.airborne.client.ControlKeys;

import java.nio.ByteBuffer;

/**
 * Message containing information for a control key.
 */
public class ControlKeyMessage extends Message {

    /**
     * Constructor.
     * @param key Key to be send
     */
    public ControlKeyMessage(ControlKeys key) {
        super(MessageType.CONTROL_KEY, MessagePriority.NORMAL);
        mKey = key;
    }
    
    @Override
    protected void write(ByteBuffer buffer) {
        // Only the key's int index is written, and the key must be non-null. readBuffer has no
        // CONTROL_KEY case, so this message is only ever sent.
        buffer.putInt(mKey.index());
    }
    
    private ControlKeys mKey;

}
