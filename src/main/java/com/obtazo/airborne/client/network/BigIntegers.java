/*
 * Converts between BigInteger and unsigned big-endian byte arrays, adding or dropping the leading
 * sign byte that Java's two's-complement form uses.
 */
package com.obtazo.airborne.client.network;

import java.math.BigInteger;

public final class BigIntegers
{
    /**
     * Utility method for converting BigInteger to unsigned byte[].
     */
    public static byte[] asUnsignedByteArray(BigInteger _bigInt)
    {
        // 255 becomes [0x00, 0xFF] and comes back as [0xFF]; zero gives an empty array, and a
        // negative value keeps its two's-complement bytes.
        byte[] bigBytes = _bigInt.toByteArray();
        if(bigBytes[0] == 0)
        {
            byte[] smallBytes = new byte[bigBytes.length - 1];
            System.arraycopy(bigBytes, 1, smallBytes, 0, smallBytes.length);
            return smallBytes;
        }
        return bigBytes;
    }

    /**
     * Converts a BigInteger to an unsigned byte[], left-padded with zeros to at least _needByteNum bytes.
     */
    public static byte[] asUnsignedByteArray(BigInteger _value, int _needByteNum)
    {
        byte[] bytes = _value.toByteArray();

        if (bytes[0] == 0) {				//leading sign byte, drop it
            byte[] newBytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, newBytes, 0, newBytes.length);
            bytes = newBytes;
        }

        // Padding goes on the left and longer results are not cut: 255 with 4 gives [0, 0, 0,
        // 0xFF], and 65536 with 2 still gives three bytes.
        if (bytes.length < _needByteNum) {	//bytes not enough, fill 0
            byte[] biggerBytes = new byte[_needByteNum];
            System.arraycopy(bytes, 0, biggerBytes, biggerBytes.length - bytes.length, bytes.length);
            bytes = biggerBytes;
        }

        return bytes;
    }

    public static BigInteger asUnsignedBigInteger(byte[] _bytes)
    {
        byte[] safe = _bytes;
        // A zero is prepended when the first byte is not 0, so [0xFF] reads as 255 rather than -1;
        // an empty array throws.
        if (_bytes[0] != 0)
        {
            safe = new byte[_bytes.length + 1];
            safe[0] = 0;
            System.arraycopy(_bytes, 0, safe, 1, _bytes.length);
        }

        return new BigInteger(safe);

    }

    public static BigInteger asUnsignedBigInteger(byte[] _bytes, int _needByteNum)
    {
        // Only the first _needByteNum bytes are used; extra bytes are ignored and a shorter array
        // throws.
        byte[] safe = new byte[_needByteNum + 1];

        System.arraycopy(_bytes, 0, safe, 1, _needByteNum);

        return new BigInteger(safe);
    }

}
