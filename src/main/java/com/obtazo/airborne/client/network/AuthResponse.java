/*
 * Reads the server's answer to the auth request, the byte blocks S and B, and reports the outcome
 * through getR.
 */
package com.obtazo.airborne.client.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class AuthResponse
{
    private byte[] mS;
    private byte[] mB;
    private int mR;
    public static final int AUTH_OK = 0;
    public static final int AUTH_FAIL = 1;
    public static final int AUTH_MISSING = 2;

    public AuthResponse(byte[] _s, byte[] _b, int _r)
    {
        mS = _s;
        mB = _b;
        mR = _r;
    }

    private AuthResponse()
    {
        mS = null;
        mB = null;
        mR = AUTH_FAIL;
    }

    /**
     * R is never read from the stream: a full read gives AUTH_OK, and any IOException gives
     * AUTH_FAIL with the fields read before it kept. AUTH_MISSING only comes through the public
     * constructor.
     */
    public static AuthResponse readObject(DataInput _dataInput)
    {
        AuthResponse response = new AuthResponse();
        try
        {
            int nLength = _dataInput.readInt();
            response.mS = readBytes(_dataInput, nLength);

            nLength = _dataInput.readInt();
            response.mB = readBytes(_dataInput, nLength);
            response.mR = AUTH_OK;
        } catch (IOException e)
        {
        }
        return response;
    }

    /**
     * Fills the result in chunks of at most 8192 bytes, so a large declared length is not
     * allocated before the data arrives. 20000 reads as 8192, 8192 and 3616; 0 gives an empty
     * array.
     */
    private static byte[] readBytes(DataInput _dataInput, int nLength) throws IOException
    {
        if (nLength < 0)
            throw new IOException("Invalid length: " + nLength);
        byte[] buffer = new byte[Math.min(nLength, 8192)];
        ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        int nRemaining = nLength;
        while (nRemaining > 0)
        {
            int nChunk = Math.min(nRemaining, buffer.length);
            _dataInput.readFully(buffer, 0, nChunk);
            out.write(buffer, 0, nChunk);
            nRemaining -= nChunk;
        }
        return out.toByteArray();
    }

    public final byte[] getB()
    {
        return mB;
    }

    public final int getR()
    {
        return mR;
    }

    public final byte[] getS()
    {
        return mS;
    }
}
