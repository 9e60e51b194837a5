package com.dorsara.libsldp;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * AMF0 writers, which append at the buffer's position, and readers, which read with absolute
 * gets at an offset into a message that fills the buffer.
 */
class RtmpHelper {
    static class RtmpHelperException extends Exception {
        RtmpHelperException(String message) {
            super(message);
        }
    }

    /**
     * AMF0 type markers, written as the first byte of each value.
     */
    static final byte AMF0_NUMBER = 0;
    static final byte AMF0_BOOLEAN = 1;
    static final byte AMF0_STRING = 2;
    static final byte AMF0_OBJECT = 3;
    static final byte AMF0_NULL = 5;
    static final byte AMF0_UNDEFINED = 6;
    static final byte AMF0_ECMA_ARRAY = 8;
    static final byte AMF0_OBJECT_END = 9;
    static final byte AMF0_STRICT_ARRAY = 10;
    static final byte AMF0_DATE = 11;
    static final byte AMF0_LONG_STRING = 12;

    static void rtmp_write_string(ByteBuffer buffer, String value) {
        buffer.put(AMF0_STRING);
        rtmp_write_field_name(buffer, value);
    }

    static void rtmp_write_number(ByteBuffer buffer, double value) {
        buffer.put(AMF0_NUMBER);
        buffer.putDouble(value);
    }

    /**
     * The byte is written as given. rtmp_read_bool takes any nonzero value as true.
     */
    static void rtmp_write_bool(ByteBuffer buffer, byte value) {
        buffer.put(AMF0_BOOLEAN);
        buffer.put(value);
    }

    static void rtmp_write_null(ByteBuffer buffer) {
        buffer.put(AMF0_NULL);
    }

    static void rtmp_write_object_start(ByteBuffer buffer) {
        buffer.put(AMF0_OBJECT);
    }

    /**
     * The 2-byte big-endian length counts UTF-8 bytes, not characters. No type byte is written.
     */
    static void rtmp_write_field_name(ByteBuffer buffer, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }

    static void rtmp_write_object_end(ByteBuffer buffer) {
        // The object end marker is an empty name followed by type 9.
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        buffer.put(AMF0_OBJECT_END);
    }

    static int rtmp_read_object_type(ByteBuffer buffer, int offset) throws RtmpHelperException {
        // Read unsigned, so types range from 0 to 255.
        return buffer.get(offset) & 0xFF;
    }

    private static void expect(ByteBuffer buffer, int offset, int type) throws RtmpHelperException {
        if (rtmp_read_object_type(buffer, offset) != type) {
            throw new RtmpHelperException("AMF0 type " + buffer.get(offset) + " where " + type + " was expected");
        }
    }

    /**
     * The string value at offset, its type byte included.
     */
    static String rtmp_read_string(ByteBuffer buffer, int offset) throws RtmpHelperException {
        expect(buffer, offset, AMF0_STRING);
        return read_name(buffer, offset + 1);
    }

    /**
     * Absolute gets leave the buffer's position unchanged.
     */
    private static String read_name(ByteBuffer buffer, int offset) throws RtmpHelperException {
        int length = buffer.getShort(offset) & 0xFFFF;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = buffer.get(offset + 2 + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static double rtmp_read_number(ByteBuffer buffer, int offset) throws RtmpHelperException {
        expect(buffer, offset, AMF0_NUMBER);
        return buffer.getDouble(offset + 1);
    }

    static boolean rtmp_read_bool(ByteBuffer buffer, int offset) throws RtmpHelperException {
        expect(buffer, offset, AMF0_BOOLEAN);
        return buffer.get(offset + 1) != 0;
    }

    /**
     * The 4-byte count at offset (after the type byte of an array).
     */
    static int rtmp_read_array_len(ByteBuffer buffer, int offset) throws RtmpHelperException {
        // A big-endian int, read without checking any type byte.
        return buffer.getInt(offset);
    }

    /**
     * The name of an object's field at offset, or null at the object end marker (00 00 09).
     */
    static String rtmp_get_field_name(ByteBuffer buffer, int offset) throws RtmpHelperException {
        // An empty name that is not followed by 09 is read as the field name "".
        if (buffer.getShort(offset) == 0) {
            if (buffer.get(offset + 2) == AMF0_OBJECT_END) {
                return null;
            }
        }
        return read_name(buffer, offset);
    }

    /**
     * The bytes that the name read at offset takes: its 2-byte length and its UTF-8 bytes, which
     * may be more than its characters.
     */
    static int rtmp_name_size(ByteBuffer buffer, int offset) {
        return 2 + (buffer.getShort(offset) & 0xFFFF);
    }

    /**
     * The length of the value at offset. Its callers pass depth and end as 0, and neither limits
     * it; a value past the message fails on the buffer's own bounds.
     */
    static int rtmp_skip_field(ByteBuffer buffer, int offset, int depth, int end) throws RtmpHelperException {
        int type = rtmp_read_object_type(buffer, offset);
        int length;
        switch (type) {
            case AMF0_NUMBER:
                length = 9;
                break;
            case AMF0_BOOLEAN:
                length = 2;
                break;
            case AMF0_STRING:
                // A type byte, a 2-byte length and the bytes themselves, so "abc" takes 6.
                length = 3 + (buffer.getShort(offset + 1) & 0xFFFF);
                break;
            case AMF0_LONG_STRING:
                // A type byte and a 4-byte length, then the bytes.
                length = 5 + rtmp_read_array_len(buffer, offset + 1);
                break;
            case AMF0_NULL:
            case AMF0_UNDEFINED:
                length = 1;
                break;
            case AMF0_DATE:
                // A type byte, an 8-byte double and a 2-byte time zone.
                length = 11;
                break;
            case AMF0_OBJECT:
            case AMF0_ECMA_ARRAY:
                // An ECMA array's 4-byte count is skipped, and its fields are read up to the end
                // marker, just as an object's are.
                length = type == AMF0_OBJECT ? 1 : 5;
                while (rtmp_get_field_name(buffer, offset + length) != null) {
                    length += rtmp_name_size(buffer, offset + length);
                    length += rtmp_skip_field(buffer, offset + length, depth + 1, end);
                }
                // The 00 00 09 end marker.
                length += 3;
                break;
            case AMF0_STRICT_ARRAY:
                // count values, with no names and no end marker.
                int count = rtmp_read_array_len(buffer, offset + 1);
                length = 5;
                for (int i = 0; i < count; i++) {
                    length += rtmp_skip_field(buffer, offset + length, depth + 1, end);
                }
                break;
            default:
                throw new RtmpHelperException("AMF0 type " + type + " not supported");
        }
        return length;
    }
}
