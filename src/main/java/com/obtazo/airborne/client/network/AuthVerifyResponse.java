/*
 * Reads the server's answer to the verify step: a length-prefixed AMK block followed by the int
 * port that Connect opens the socket on.
 */
package com.obtazo.airborne.client.network;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;

public class AuthVerifyResponse
{

    private byte[] mAMK;
    private int mPort;


    private AuthVerifyResponse()
    {
        mAMK = null;
        mPort = 0;
    }

    private AuthVerifyResponse(byte[] _amk, int _port)
    {
        mAMK = _amk;
        mPort = _port;
    }

    /**
     * Returns null, not an empty object, when any read fails, including on a negative length;
     * Connect treats null as a failed verify.
     */
    public static AuthVerifyResponse readObject(DataInput _dataInput)
    {
        AuthVerifyResponse verifyResponse = null;
        try
        {
            byte[] amk;
            int port;
            int nLength;

            nLength = _dataInput.readInt();
            amk = readBytes(_dataInput, nLength);
            port = _dataInput.readInt();

            verifyResponse = new AuthVerifyResponse(amk, port);
        } catch (IOException e)
        {

        }

        return verifyResponse;
    }

    /**
     * Same chunked copy as in AuthResponse: at most 8192 bytes are allocated per step, so a length
     * larger than the data ends in EOFException, not in one huge allocation.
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

    public final byte[] getAMK()
    {
        return mAMK;
    }

    public final int getPort()
    {
        return mPort;
    }
}
