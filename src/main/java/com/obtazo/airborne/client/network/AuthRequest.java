package com.obtazo.airborne.client.network;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

public class AuthRequest
{
    private String mI;
    private BigInteger mA;

    AuthRequest(String _i, BigInteger _a)
    {
        mI = _i;
        mA = _a;
    }

    /**
     * Lengths are big-endian ints; A goes out as its magnitude without a sign byte.
     */
    public void writeObject(DataOutput _dataOutput) throws IOException
    {
        byte[] ibytes = mI.getBytes(StandardCharsets.UTF_8);
        _dataOutput.writeInt(ibytes.length);
        _dataOutput.write(ibytes);

        byte[] abytes = BigIntegers.asUnsignedByteArray(mA);
        _dataOutput.writeInt(abytes.length);
        _dataOutput.write(abytes);
    }


    public BigInteger getA()
    {
        return mA;
    }

    public String getI()
    {
        return mI;
    }
}
