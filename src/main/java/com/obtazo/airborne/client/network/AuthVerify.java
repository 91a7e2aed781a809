package com.obtazo.airborne.client.network;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class AuthVerify
{
    private String mI;
    private byte[] mM;
    private byte[] mK;

    /**
     * Writes I (int length plus its UTF-8 bytes), then M (int length plus bytes). K is never
     * written.
     */
    public void writeObject(DataOutput _dataOutput) throws IOException
    {
        byte[] ibytes = mI.getBytes(StandardCharsets.UTF_8);
        int nLength = ibytes.length;
        _dataOutput.writeInt(nLength);
        _dataOutput.write(ibytes);

        nLength = mM.length;
        _dataOutput.writeInt(nLength);
        _dataOutput.write(mM);
    }

    /**
     * The getters return the stored arrays themselves, not copies, so changes made through them
     * reach this object.
     */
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
