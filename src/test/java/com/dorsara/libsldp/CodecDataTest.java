/*
 * Checks the codec parsers on hand-built inputs. An H.264 decoder configuration record and an
 * H.265 SPS must give the cropped picture size, and the H264SpsInfo helpers must remove emulation
 * prevention bytes. AAC configs must give sample rate and channel count, or null when they can't
 * be read.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class CodecDataTest {

    /**
     * Taking ints lets values above 0x7F be written as plain hex; the cast keeps the low eight
     * bits, so 0xFF becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void aHighProfileSpsWithCroppingGivesTheCroppedSize() {
        // High profile, 120 x 68 macroblocks, 8 rows cropped at the bottom.
        byte[] record = bytes(0x01, 0x64, 0x00, 0x28, 0xFF, 0xE1, 0x00, 0x0C,
                0x67, 0x64, 0x00, 0x28, 0xAC, 0xD9, 0x00, 0x78, 0x02, 0x27, 0xE5, 0x40,
                0x01, 0x00, 0x04, 0x68, 0xEB, 0xE3, 0xCB);
        CodecData data = CodecData.parseSeqHeader("video/avc", record);
        // 120 macroblocks of 16 pixels give 1920, and 68 give 1088, which less the 8 cropped rows
        // is 1080.
        assertEquals(1920, data.getWidth());
        assertEquals(1080, data.getHeight());
        assertArrayEquals(bytes(0x68, 0xEB, 0xE3, 0xCB), data.getPps());
    }

    @Test
    public void anH265SpsGivesTheCroppedSize() {
        // Main profile, 1920 x 1088 cropped by 4 chroma rows at the bottom, with emulation prevention bytes.
        byte[] sps = bytes(0x42, 0x01, 0x01, 0x01, 0x60, 0x00, 0x00, 0x03, 0x00, 0x90, 0x00, 0x00, 0x03, 0x00,
                0x00, 0x03, 0x00, 0x78, 0xA0, 0x03, 0xC0, 0x80, 0x10, 0xE5, 0x96, 0x56, 0x69, 0x24, 0xCA, 0xF0,
                0x16, 0x80, 0x80, 0x00, 0x00, 0x03, 0x00, 0x80, 0x00, 0x00, 0x0C, 0x84);
        // Four chroma rows are eight luma rows in 4:2:0, which takes 1088 down to 1080.
        H265SpsInfo info = H265SpsInfo.getSpsInfo(sps, sps.length);
        assertEquals(1920, info.width);
        assertEquals(1080, info.height);
    }

    @Test
    public void emulationPreventionBytesAreRemoved() {
        byte[] nal = bytes(0x11, 0x00, 0x00, 0x03, 0x01, 0x00, 0x00, 0x03, 0x00, 0x22);
        // The whole array holds 00 00 03, so it differs from its RBSP; bytes 4 to 6 are 01 00 00
        // with no escape, so that range is equal.
        assertFalse(H264SpsInfo.h264_nal_equal_rbsp(nal, 0, nal.length));
        assertTrue(H264SpsInfo.h264_nal_equal_rbsp(nal, 4, 3));
        ByteBuffer buffer = ByteBuffer.allocate(nal.length);
        buffer.put(nal);
        // Both 03 bytes that follow 00 00 are dropped, so the 10 bytes become 8 and the buffer's
        // position is left at 8.
        H264SpsInfo.h264_nal_2_rbsp(buffer);
        assertEquals(8, buffer.position());
        assertArrayEquals(bytes(0x11, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x22),
                java.util.Arrays.copyOf(buffer.array(), 8));
    }

    @Test
    public void audioSpecificConfigGivesSampleRateAndChannels() {
        // The config starts with 5 bits of object type, 4 of sampling frequency index and 4 of
        // channel configuration: 0x11 0x90 gives index 3, 48000 Hz, and 2 channels.
        CodecData stereo = CodecData.parseSeqHeader("audio/mp4a-latm", bytes(0x11, 0x90));
        assertEquals(48000, stereo.getSampleRate());
        assertEquals(2, stereo.getChannelCount());
        // 0x13 0x88 gives index 7, 22050 Hz, and channel configuration 1.
        CodecData mono = CodecData.parseSeqHeader("audio/mp4a-latm", bytes(0x13, 0x88));
        assertEquals(22050, mono.getSampleRate());
        assertEquals(1, mono.getChannelCount());
        // 0x16 0x90 gives index 13, which has no rate in the standard table, and a single byte
        // ends before the channel field; both are expected to give null.
        assertNull(CodecData.parseSeqHeader("audio/mp4a-latm", bytes(0x16, 0x90)));
        assertNull(CodecData.parseSeqHeader("audio/mp4a-latm", bytes(0x12)));
    }
}
