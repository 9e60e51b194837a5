/*
 * Keeps one bit position over the array. Every read goes through read_1_bit, so the bound check
 * happens there, while skip checks its whole span before moving.
 */
package com.dorsara.libsldp;

/**
 * Reads a byte array bit by bit, most significant bit first, with the Exp-Golomb codes of H.264
 * and H.265. Reading past the given length throws BitStreamReaderException.
 */
class BitStreamReader {
    static class BitStreamReaderException extends Exception {
        BitStreamReaderException(String message) {
            super(message);
        }
    }

    private final byte[] mData;
    private final int mLengthBits;
    private int mBitPosition;

    BitStreamReader(byte[] data, int length) {
        mData = data;
        // A length beyond the array is cut to the array's size.
        mLengthBits = Math.min(length, data.length) * 8;
    }

    static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    int read_1_bit() throws BitStreamReaderException {
        if (mBitPosition >= mLengthBits) {
            throw new BitStreamReaderException("read past the end of " + mLengthBits / 8 + " bytes");
        }
        // Bit 10, for example, lies in byte 1 and is shifted right by 5.
        int bit = (mData[mBitPosition >> 3] >> (7 - (mBitPosition & 7))) & 1;
        mBitPosition++;
        return bit;
    }

    /**
     * Reads n bits, at most 32, as an unsigned value.
     */
    int read_uv(int n) throws BitStreamReaderException {
        int value = 0;
        for (int i = 0; i < n; i++) {
            // Asking for more than 32 bits shifts the first ones out.
            value = (value << 1) | read_1_bit();
        }
        return value;
    }

    int read_u8() throws BitStreamReaderException {
        return read_uv(8);
    }

    int read_ue() throws BitStreamReaderException {
        int leadingZeros = 0;
        while (read_1_bit() == 0) {
            if (++leadingZeros > 31) {
                throw new BitStreamReaderException("Exp-Golomb code too long");
            }
        }
        // Bits 00110 give two leading zeros and then 10, so the value is 3 + 2 = 5.
        return (int) ((1L << leadingZeros) - 1 + (read_uv(leadingZeros) & 0xFFFFFFFFL));
    }

    int read_se() throws BitStreamReaderException {
        int codeNum = read_ue();
        // Odd codes map to positive values and even codes to negative: 1 → 1, 2 → -1, 3 → 2, 4 →
        // -2.
        return (codeNum & 1) == 1 ? (codeNum + 1) / 2 : -(codeNum / 2);
    }

    void skip(int n) throws BitStreamReaderException {
        // The position is unchanged when this throws.
        if (mBitPosition + n > mLengthBits) {
            throw new BitStreamReaderException("skip past the end of " + mLengthBits / 8 + " bytes");
        }
        mBitPosition += n;
    }
}
