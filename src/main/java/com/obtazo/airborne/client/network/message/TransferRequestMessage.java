package com.obtazo.airborne.client.network.message;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Offers an object for transfer. The payload is the int cookie, the name and the mime type (each an
 * int byte length, then UTF-8 bytes), the long size, the int HashType index, then the int hash
 * length and the hash bytes (length 0 when there is no hash).
 */
public class TransferRequestMessage extends Message {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Constructor.
     * @param name Object name
     * @param mimeType Mime type of the object
     * @param size Size in bytes
     * @param hashType Type of the hash
     * @param hash Hash bytes or null
     * @param cookie Transfer cookie, echoed by the acknowledgement
     */
    public TransferRequestMessage(String name, String mimeType, long size, HashType hashType, byte[] hash, int cookie) {
        super(MessageType.TRANSFER_REQ, MessagePriority.HIGH);

        mName = name;
        mMimeType = mimeType;
        mSize = size;
        mHashType = hashType;
        mHash = hash == null ? new byte[0] : hash;
        mCookie = cookie;
    }

    TransferRequestMessage(MessageHeader header, ByteBuffer buffer) throws BufferUnderflowException {
        super(header.getType(), MessagePriority.HIGH);

        mCookie = buffer.getInt();
        mName = new String(readBytes(buffer), UTF8);
        mMimeType = new String(readBytes(buffer), UTF8);
        mSize = buffer.getLong();
        int hashType = buffer.getInt();
        mHashType = HashType.NONE;
        for (HashType type : HashType.values()) {
            if (type.index() == hashType) mHashType = type;
        }
        mHash = readBytes(buffer);
    }

    private static byte[] readBytes(ByteBuffer buffer) throws BufferUnderflowException {
        int size = buffer.getInt();
        if (size < 0 || size > buffer.remaining()) throw new BufferUnderflowException();
        byte[] data = new byte[size];
        buffer.get(data);
        return data;
    }

    @Override
    protected void write(ByteBuffer buffer) {
        byte[] name = mName.getBytes(UTF8);
        byte[] mime = mMimeType.getBytes(UTF8);
        buffer.putInt(mCookie);
        buffer.putInt(name.length);
        buffer.put(name);
        buffer.putInt(mime.length);
        buffer.put(mime);
        buffer.putLong(mSize);
        buffer.putInt(mHashType.index());
        buffer.putInt(mHash.length);
        buffer.put(mHash);
    }

    /**
     * @return Transfer cookie
     */
    public int getCookie() {
        return mCookie;
    }

    /**
     * @return Object name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return Mime type
     */
    public String getMimeType() {
        return mMimeType;
    }

    /**
     * @return Size in bytes
     */
    public long getSize() {
        return mSize;
    }

    // ---- data fields -------------------------------------------------------------------------

    private int mCookie;
    private String mName;
    private String mMimeType;
    private long mSize;
    private HashType mHashType;
    private byte[] mHash;
}
