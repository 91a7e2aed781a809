package com.obtazo.airborne.client.network;

import java.io.DataOutput;
import java.io.IOException;

public class AuthVerify
{
    private String mI;
    private byte[] mM;
    private byte[] mK;

    /**
     * Writes I (int length plus one byte per char), then M (int length plus bytes). K is never
     * written.
     */
    public void writeObject(DataOutput _dataOutput) throws IOException
    {
        int nLength = mI.length();
        _dataOutput.writeInt(nLength);
        _dataOutput.writeBytes(mI);

        nLength = mM.length;
        _dataOutput.writeInt(nLength);
        _dataOutput.write(mM);
    }

    public final String getI()
    {
        return mI;
    }

    public final byte[] getK()
    {
        return mK;
    }

    public final byte[] getM()
    {
        return mM;
    }

    public void setI(String _i)
    {
        mI = _i;
    }

    public void setK(byte[] _k)
    {
        mK = _k;
    }

    public void setM(byte[] _m)
    {
        mM = _m;
    }

}
