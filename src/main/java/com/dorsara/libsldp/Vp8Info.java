/*
 * Reads frame dimensions and scale bits from the start of a VP8 frame. It returns null for
 * interframes, for input shorter than 10 bytes, or when the keyframe start code is missing.
 */
package com.dorsara.libsldp;

class Vp8Info {
    int width = 0;
    int height = 0;
    /**
     * Hold the top 2 bits of each dimension field, 0 when the frame is unscaled.
     */
    int hscale = 0;
    int vscale = 0;

    /** Gets width and height from VP8 uncompressed header. */
    static Vp8Info getVp8Info(byte[] buffer, int len) {
        Vp8Info vp8_info = null;
        if (len >= 3) {
            // A clear low bit in the first byte marks a keyframe, and only keyframes carry the
            // size fields.
            boolean isKey = ((BitStreamReader.toUnsigned(buffer[0]) & 1) == 0);
            if (isKey && (len >= 10)) {
                // keyframe start code 0x9d 0x01 0x2a, then 14-bit size and 2-bit scale per dimension
                if (BitStreamReader.toUnsigned(buffer[3]) == 0x9d
                        && BitStreamReader.toUnsigned(buffer[4]) == 0x1
                        && BitStreamReader.toUnsigned(buffer[5]) == 0x2a) {
                    vp8_info = new Vp8Info();
                    // Little-endian 16-bit value whose low 14 bits give the width and top 2 bits
                    // the scale. For example, bytes 0x80 and 0x07 give 0x0780, which is width 1920
                    // with scale 0.
                    int tmp = BitStreamReader.toUnsigned(buffer[6]) | BitStreamReader.toUnsigned(buffer[7]) << 8;
                    vp8_info.hscale = tmp >> 14;
                    vp8_info.width = tmp & 0x3fff;
                    tmp = BitStreamReader.toUnsigned(buffer[8]) | BitStreamReader.toUnsigned(buffer[9]) << 8;
                    vp8_info.vscale = tmp >> 14;
                    vp8_info.height = tmp & 0x3fff;
                }
            }
        }
        return vp8_info;
    }
}
