/*
 * Pins the adobe and llnw challenge answers of RtmpConnection to fixed inputs. It also checks the
 * chunk headers written by ChunkHeaderEncoder and RtmpConnection.chunks, for a message longer than
 * CHUNK_SIZE and for extended timestamps.
 */
package com.dorsara.libstream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpPublishRulesTest {

    @Test
    public void adobeAndLlnwResponses() {
        assertEquals("uojfDOGCjHxxBc/yQa7/5Q==",
                RtmpConnection.adobeResponse("user", "secret", "c2FsdA==", "Y2hhbA==", "b3BhcXVl", "0a1b2c3d"));
        // The same inputs with a null opaque give a different answer, so opaque changes the hash
        // when present.
        assertEquals("f43hKK7ghdTg6zYtccH6hA==",
                RtmpConnection.adobeResponse("user", "secret", "c2FsdA==", "Y2hhbA==", null, "0a1b2c3d"));
        assertEquals("f8d6802bf8bd3fda82e5088216970578",
                RtmpConnection.llnwResponse("user", "secret", "live", "abcd1234", "0a1b2c3d"));
        // Changing the app from live to live/inst changes the digest, so the app path is part of
        // it.
        assertEquals("4526173460895885190d41304112f8b0",
                RtmpConnection.llnwResponse("user", "secret", "live/inst", "abcd1234", "0a1b2c3d"));
    }

    @Test
    public void aMessageLongerThanTheChunkSizeIsSplitWithOneByteHeaders() {
        byte[] header = new byte[16];
        byte[] payload = new byte[2 * RtmpConnection.CHUNK_SIZE + 100];
        int headerSize = new ChunkHeaderEncoder((byte) 9).encodeHeader(header, payload.length, 40);
        byte[] chunks = RtmpConnection.chunks(header, headerSize, payload);

        // The first header from a type 9 encoder is the full 12 byte one, format 0 on chunk stream
        // 5.
        assertEquals(12, headerSize);
        assertEquals(0x05, header[0]);
        // Bytes 1 to 7 are timestamp 40, length 0x002064 = 8292, which is 2 × 4096 + 100, and type
        // 9.
        assertArrayEquals(new byte[] {0, 0, 40, 0, 0x20, 0x64, 9}, java.util.Arrays.copyOfRange(chunks, 1, 8));
        // Two continuation chunks add one header byte each, 0xC5, format 3 on stream 5, placed
        // after each full chunk of payload.
        assertEquals(12 + payload.length + 2, chunks.length);
        assertEquals((byte) 0xC5, chunks[12 + RtmpConnection.CHUNK_SIZE]);
        assertEquals((byte) 0xC5, chunks[12 + 1 + 2 * RtmpConnection.CHUNK_SIZE]);
    }

    @Test
    public void aOneByteHeaderWithAnExtendedTimestampCarriesItRightAfterTheFirstByte() {
        ChunkHeaderEncoder encoder = new ChunkHeaderEncoder((byte) 8);
        byte[] header = new byte[16];
        // The first call sets the previous timestamp, 0, that later deltas are taken from.
        encoder.encodeHeader(header, 10, 0);
        // A delta of 0x1000000 is past 0xFFFFFF: a 4 byte type 2 header plus the 4 byte extended
        // field makes 8.
        assertEquals(8, encoder.encodeHeader(header, 10, 0x1000000)); // type 2, delta extended
        // The delta is again 0x1000000, so a 1 byte type 3 header plus the extended field gives 5.
        assertEquals(5, encoder.encodeHeader(header, 10, 0x2000000)); // type 3, same delta
        // 0xC6 is format 3 on chunk stream 6, followed at once by the delta 0x01000000,
        // big-endian.
        assertArrayEquals(new byte[] {(byte) 0xC6, 1, 0, 0, 0}, java.util.Arrays.copyOf(header, 5));
    }
}
