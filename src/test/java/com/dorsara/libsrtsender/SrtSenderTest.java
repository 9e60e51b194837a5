package com.dorsara.libsrtsender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SrtSenderTest {

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    @Test
    public void thePatSectionEndsWithTheMpeg2Crc() {
        byte[] pat = SrtSender.section(0x00, 1, bytes(0x00, 0x01, 0xF0, 0x00));
        assertArrayEquals(bytes(0x00, 0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00,
                0x2A, 0xB1, 0x04, 0xB2), pat);
    }

    @Test
    public void packetsAre188BytesWithCountersPerPidAndThePcrFirst() {
        SrtSender.Socket socket = new SrtSender.Socket();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] payload = new byte[500];
        Arrays.fill(payload, (byte) 0x5A);
        for (int i = 0; i < 6; i++) {
            SrtSender.packetize(socket, out, SrtSender.VIDEO_PID, payload, 90000L * i);
        }
        SrtSender.packetize(socket, out, SrtSender.AUDIO_PID, payload, -1);
        byte[] ts = out.toByteArray();
        assertEquals(0, ts.length % 188);
        int payloadBytes = 0;
        int[] expected = new int[0x2000];
        for (int offset = 0; offset < ts.length; offset += 188) {
            assertEquals(0x47, ts[offset]);
            int pid = ((ts[offset + 1] & 0x1F) << 8) | (ts[offset + 2] & 0xFF);
            assertEquals(expected[pid], ts[offset + 3] & 0x0F);
            expected[pid] = (expected[pid] + 1) & 0x0F;
            int adaptation = (ts[offset + 3] & 0x20) != 0 ? 1 + (ts[offset + 4] & 0xFF) : 0;
            boolean start = (ts[offset + 1] & 0x40) != 0;
            if (start && pid == SrtSender.VIDEO_PID) {
                assertEquals(0x10, ts[offset + 5]); // PCR flag
            }
            payloadBytes += 188 - 4 - adaptation;
        }
        assertEquals(7 * 500, payloadBytes);
        assertEquals(6 * 3 % 16, expected[SrtSender.VIDEO_PID]);
    }
}
