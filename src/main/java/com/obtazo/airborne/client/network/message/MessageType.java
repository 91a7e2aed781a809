/*
 * Maps each message type to the int code written into the header. Message.readBuffer turns a
 * received code back into a type through fromInt, which returns null for an unknown code so that
 * the message is skipped. Codes are grouped by range: basic messages from 0x0, progress at 0x200,
 * application start and check at 0x300, transfers at 0x1000.
 */
package com.obtazo.airborne.client.network.message;

/**
 * Network message type.
 */
public enum MessageType {
    HELLO (0x0),
    CONTROL_KEY (0x1),
    TEXT (0x2),
    DATA_BLOCK (0x3),
    CUSTOM (0x4),
    
    PROGRESS (0x200),
    
    STARTAPP_REQ (0x301),
    STARTAPP_ACK (0x302),
    CHECKAPP_REQ (0x303),
    CHECKAPP_ACK (0x304),
    
    TRANSFER_REQ (0x1000),
    TRANSFER_ACK (0x1001),
    TRANSFER_CANCEL (0x1002),
    TRANSFER_DATA (0x1003);
    
    private final int index;
    
    public int index() {
        return index;
    }
    
    private MessageType(int index) {
        this.index = index;
    }
    
    /**
     * Each case must mirror a constant's constructor argument; a type added without a case here
     * arrives as null, and readBuffer skips it.
     */
    public static MessageType fromInt(int i) {
        switch (i) {
            case 0x0 :
                return HELLO;
            case 0x1 :
                return CONTROL_KEY;
            case 0x2 :
                return TEXT;
            case 0x3 :
                return DATA_BLOCK;
            case 0x4 :
                return CUSTOM;   
                
            case 0x200 :
                return PROGRESS;
                
            case 0x301 :
                return STARTAPP_REQ;
            case 0x302 :
                return STARTAPP_ACK;
            case 0x303 :
                return CHECKAPP_REQ;
            case 0x304 :
                return CHECKAPP_ACK;
                
            case 0x1000 :
                return TRANSFER_REQ;
            case 0x1001 :
                return TRANSFER_ACK;
            case 0x1002 :
                return TRANSFER_CANCEL;
            case 0x1003 :
                return TRANSFER_DATA;
                
            default:
                return null;
        }
    }
}
