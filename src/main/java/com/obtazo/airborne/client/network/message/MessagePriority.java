package com.obtazo.airborne.client.network.message;

/**
 * Processing priority of a message. A lower index sorts first in Message.compareTo, so the sender
 * handles NETWORK before HIGH before NORMAL.
 */
public enum MessagePriority {
    NETWORK (0),
    HIGH (1),
    NORMAL (2);

    private final int index;

    public int index() {
        return index;
    }

    private MessagePriority(int index) {
        this.index = index;
    }
}
