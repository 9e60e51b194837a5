package com.dorsara.libstream;

/**
 * Writes integers into a byte array: big-endian, except putInt32Le.
 */
class BinaryWriter {
    static void putInt24(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 16);
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) value;
    }

    static void putInt32(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >> 24);
        putInt24(buffer, offset + 1, value);
    }

    static void putInt32Le(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
