package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Text message. The payload is the int id, the int byte length of the text, then its UTF-8 bytes.
 */
public class TextMessage extends Message {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Constructor.
     * @param id Message id, echoed by the replies to it
     * @param text Text to send
     */
    public TextMessage(int id, String text) {
        super(MessageType.TEXT, MessagePriority.NORMAL);
        mId = id;
        mText = text;
    }

    TextMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.NORMAL);

        mId = buffer.getInt();
        int size = buffer.getInt();
        if (size < 0 || size > buffer.remaining()) throw new BufferUnderflowException();
        byte[] data = new byte[size];
        buffer.get(data);
        mText = new String(data, UTF8);
    }

    @Override
    protected void write(ByteBuffer buffer) {
        byte[] data = mText.getBytes(UTF8);
        buffer.putInt(mId);
        buffer.putInt(data.length);
        buffer.put(data);
    }

    /**
     * @return Message id
     */
    public int getId() {
        return mId;
    }

    /**
     * @return Text
     */
    public String getText() {
        return mText;
    }

    // ---- data fields -------------------------------------------------------------------------

    private int mId;
    private String mText;
}
