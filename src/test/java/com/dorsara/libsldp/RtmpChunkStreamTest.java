/*
 * Feeds hand-built RTMP chunks to an RtmpConnection whose sending and metadata hooks are
 * overridden to record what it does. setUp puts the connection straight into RECV_FRAMES on
 * message stream 1. chunks builds each message, and receive hands the bytes over in reads of a
 * chosen size through one buffer, so message, chunk and read boundaries fall in different places.
 * Tests cover reassembly, extended timestamps, chunk and window sizes, pings, metadata, a bad
 * video sequence header and error commands.
 */
package com.dorsara.libsldp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpChunkStreamTest {

    /**
     * Collects every byte the connection writes through Append or Send, so tests can check
     * acknowledgements and ping answers.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private RtmpConnection connection;
    /**
     * Unread bytes stay here between reads, so it must hold a leftover plus the next read; 64 KB
     * leaves room for the 1000 and 2000 byte reads used here.
     */
    private ByteBuffer received = ByteBuffer.allocate(64 * 1024);
    private JSONObject metadata;

    @Before
    public void setUp() throws Exception {
        ConnectionConfig config = new ConnectionConfig();
        config.host = "127.0.0.1";
        config.port = 1935;
        config.app = "live";
        config.stream = "test";
        connection = new RtmpConnection(config) {
            @Override
            synchronized void Append(byte[] data) {
                sent.write(data, 0, data.length);
            }

            @Override
            synchronized void Send(byte[] data) {
                sent.write(data, 0, data.length);
            }

            @Override
            void onRtmpMeta(JSONObject metadata) {
                RtmpChunkStreamTest.this.metadata = metadata;
            }
        };
        // State and stream id are set by hand, so incoming chunks are handled as in RECV_FRAMES
        // from the first byte, with no handshake or commands.
        connection.state_ = RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES;
        connection.rtmp_streamid_ = 1;
        connection.get_next_message_stream(1);
    }

    /** One message as chunks of the size: a format 0 header, then format 3 headers. */
    private static byte[] chunks(int csId, int type, long timestamp, byte[] payload, int chunkSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // At 0xFFFFFF or above, the 3-byte field holds 0xFFFFFF and the full value follows as 4
        // extra bytes after every header, the format 3 ones too.
        boolean extended = timestamp >= 0xFFFFFF;
        long field = extended ? 0xFFFFFF : timestamp;
        // Format 0 leaves the top two bits zero, so the csId sits alone in the basic header byte,
        // which holds ids 2 to 63 as used here.
        out.write(csId);
        out.write((int) (field >> 16));
        out.write((int) (field >> 8));
        out.write((int) field);
        out.write(payload.length >> 16);
        out.write(payload.length >> 8);
        out.write(payload.length);
        out.write(type);
        out.write(1); // message stream 1, little-endian
        out.write(new byte[3], 0, 3);
        // The offset == 0 test keeps one pass for an empty payload, which writes a lone header;
        // 3002 bytes at 128 make 24 chunks, the first with the 12 byte header and 23 with one byte
        // ones.
        for (int offset = 0; offset < payload.length || offset == 0; offset += chunkSize) {
            if (offset > 0) {
                // 0xC0 sets format 3 in the top two bits: the chunk reuses every field of the
                // previous header.
                out.write(0xC0 | csId);
            }
            if (extended) {
                out.write((int) (timestamp >> 24));
                out.write((int) (timestamp >> 16));
                out.write((int) (timestamp >> 8));
                out.write((int) timestamp);
            }
            out.write(payload, offset, Math.min(chunkSize, payload.length - offset));
            if (payload.length == 0) {
                break;
            }
        }
        return out.toByteArray();
    }

    /** Hands the bytes over in reads of the size, keeping what each call leaves, as the I/O loop does. */
    private void receive(byte[] bytes, int readSize) {
        for (int offset = 0; offset < bytes.length; offset += readSize) {
            received.put(bytes, offset, Math.min(readSize, bytes.length - offset));
            received.flip();
            // onRecv takes what it can from the flipped buffer; compact moves the rest to the
            // front so the next read lands after it.
            connection.onRecv(received);
            received.compact();
        }
    }

    private static byte[] metadata(int width, int height) {
        // The 150 character encoder string alone is longer than a 128 byte chunk, so a single
        // value crosses a chunk boundary.
        ByteBuffer amf = ByteBuffer.allocate(1024);
        RtmpHelper.rtmp_write_string(amf, "onMetaData");
        RtmpHelper.rtmp_write_object_start(amf);
        RtmpHelper.rtmp_write_field_name(amf, "encoder");
        RtmpHelper.rtmp_write_string(amf, String.join("", java.util.Collections.nCopies(150, "x")));
        RtmpHelper.rtmp_write_field_name(amf, "title");
        // Non-ASCII keys and values, some in a nested object, must come back unchanged in the JSON
        // given to onRtmpMeta.
        RtmpHelper.rtmp_write_string(amf, "Привет");
        RtmpHelper.rtmp_write_field_name(amf, "tags");
        RtmpHelper.rtmp_write_object_start(amf);
        RtmpHelper.rtmp_write_field_name(amf, "язык");
        RtmpHelper.rtmp_write_string(amf, "рус");
        RtmpHelper.rtmp_write_field_name(amf, "année");
        RtmpHelper.rtmp_write_number(amf, 2026);
        RtmpHelper.rtmp_write_object_end(amf);
        RtmpHelper.rtmp_write_field_name(amf, "width");
        RtmpHelper.rtmp_write_number(amf, width);
        RtmpHelper.rtmp_write_field_name(amf, "height");
        RtmpHelper.rtmp_write_number(amf, height);
        RtmpHelper.rtmp_write_field_name(amf, "videocodecid");
        // Codec ids 7 and 10 are AVC and AAC in FLV metadata; the test expects a video and an
        // audio stream from them.
        RtmpHelper.rtmp_write_number(amf, 7);
        RtmpHelper.rtmp_write_field_name(amf, "audiocodecid");
        RtmpHelper.rtmp_write_number(amf, 10);
        RtmpHelper.rtmp_write_object_end(amf);
        return Arrays.copyOf(amf.array(), amf.position());
    }

    private static byte[] aac(int packetType, byte[] data) {
        byte[] message = new byte[data.length + 2];
        // In the FLV audio tag byte 0xAF the top four bits, 10, mean AAC; the next byte is 0 for
        // the sequence header and 1 for a raw frame.
        message[0] = (byte) 0xAF;
        message[1] = (byte) packetType;
        System.arraycopy(data, 0, message, 2, data.length);
        return message;
    }

    @Test
    public void aMessageSplitOverChunksAndReadsIsGatheredWhole() throws Exception {
        // Type 18 is AMF0 data; 128 byte chunks read 50 bytes at a time split the message across
        // both chunk and read boundaries.
        receive(chunks(4, 18, 0, metadata(640, 360), 128), 50);

        assertEquals("Привет", metadata.getString("title"));
        assertEquals("{\"язык\":\"рус\",\"année\":2026}", metadata.getJSONObject("tags").toString());
        assertEquals(new SldpPlayer.Size(640, 360), connection.videoStream.getSize());
        // Both streams come from the metadata alone, since no media has been sent.
        assertEquals(2, connection.getStreamInfo().size());
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.RECV_FRAMES, connection.state_);
    }

    @Test
    public void extendedTimestampsAndAServerChunkSizeCarryTheFrames() {
        byte[] frame = new byte[3000];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) i;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Timestamps above 0xFFFFFF force the extended field; type 8 is audio, and each 3002 byte
        // frame at 128 bytes spans 24 chunks, every format 3 header followed by the 4 byte
        // timestamp.
        stream.writeBytes(chunks(4, 8, 0x1000000L, aac(0, new byte[] {0x12, 0x10}), 128));
        stream.writeBytes(chunks(4, 8, 0x1000400L, aac(1, frame), 128));
        // Type 1 sets the chunk size; 0x00001000 is 4096, so the next frame fits in one chunk and
        // would be misread if the new size were ignored.
        stream.writeBytes(chunks(2, 1, 0, new byte[] {0, 0, 0x10, 0}, 128)); // set chunk size 4096
        stream.writeBytes(chunks(4, 8, 0x1000800L, aac(1, frame), 4096));
        // Reads of 1000 bytes cut through headers as well as payloads.
        receive(stream.toByteArray(), 1000);

        StreamBuffer audio = connection.audioStream;
        assertArrayEquals(new byte[] {0x12, 0x10}, audio.getExtradata());
        // The sequence header goes to extradata, not to an item, so items 0 and 1 are the two
        // frames and item 2 is null.
        BufferItem first = audio.getItem(0);
        BufferItem second = audio.getItem(1);
        // The full timestamps, 0x1000400 and 0x1000800, come through 1024 ms apart.
        assertEquals(0x1000400L, first.ts().dtsMs());
        assertEquals(0x1000800L, second.ts().dtsMs());
        assertArrayEquals(frame, first.getData());
        assertArrayEquals(frame, second.getData());
        assertNull(audio.getItem(2));
    }

    @Test
    public void theWindowSizeAsksForAnAcknowledgementAndAPingIsAnswered() {
        receive(chunks(2, 5, 0, new byte[] {0, 0, 0x04, 0}, 128), 100); // window of 1024 bytes
        receive(chunks(4, 8, 0, aac(0, new byte[] {0x12, 0x10}), 128), 100);
        // Two 16 byte messages, a 12 byte header and 4 payload bytes each, total 32, below the
        // 1024 byte window, so no acknowledgement yet.
        assertEquals(0, sent.size());

        // 1102 payload bytes in 128 byte chunks take 9 chunks, so 12 + 1102 + 8 = 1122 bytes,
        // which brings the count to 1154, past 1024.
        byte[] frames = chunks(4, 8, 10, aac(1, new byte[1100]), 128);
        receive(frames, 2000);
        byte[] ack = sent.toByteArray();
        // An acknowledgement is one 12 byte header and a 4 byte count; byte 7 is the message type.
        assertEquals(16, ack.length);
        assertEquals(3, ack[7]); // acknowledgement
        assertEquals(16 + 16 + 12 + 1102 + 8, ByteBuffer.wrap(ack, 12, 4).getInt()); // every byte so far, headers too
        sent.reset();
        receive(frames, 2000);
        // A second 1122 bytes makes 2276 and brings another acknowledgement, whose count is the
        // running total from the first byte.
        assertEquals(2 * (12 + 1102 + 8) + 32, ByteBuffer.wrap(sent.toByteArray(), 12, 4).getInt()); // still every byte

        sent.reset();
        // Type 4 is user control; event 6 is a ping request with 4 bytes, to be answered with
        // event 7 and the same bytes.
        receive(chunks(2, 4, 0, new byte[] {0, 6, 1, 2, 3, 4}, 128), 100);
        byte[] pong = sent.toByteArray();
        assertEquals(4, pong[7]); // user control
        assertArrayEquals(new byte[] {0, 7, 1, 2, 3, 4}, Arrays.copyOfRange(pong, 12, 18));
    }

    @Test
    public void aVideoSequenceHeaderThatCannotBeParsedFailsThePlayback() {
        receive(chunks(4, 18, 0, metadata(320, 240), 128), 1000);
        // Type 9 is video: 0x17 is a key frame with codec 7, AVC, and the 0 after it marks a
        // sequence header; a zero composition time follows, then a record cut short after two
        // bytes.
        receive(chunks(5, 9, 0, new byte[] {0x17, 0, 0, 0, 0, 1, 0x64}, 128), 1000);
        final Handler main = new Handler(Looper.getMainLooper());
        final List<String> states = new ArrayList<>();
        PlayerV16 player = new PlayerV16(main);
        player.setListener(new SldpPlayer.PlayerListener() {
            @Override public Handler getHandler() { return main; }
            @Override public void onRtmpMeta(int id, JSONObject meta) { }
            @Override public void onIcyMeta(int id, byte[] meta) { }
            @Override public void onConnectionStateChanged(int id, SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status, JSONObject info) { }
            @Override public void onPlaybackStateChanged(SldpPlayer.PLAYBACK_STATE state, SldpPlayer.STATUS status, String info) {
                states.add(state + " " + status);
            }
        });
        player.playVideo(connection.videoStream);
        // idle runs the tasks posted to the main looper, the listener's callbacks among them,
        // before states is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("FAILED CODEC_ERROR", states.get(0));
    }

    /** A command: name, transaction, null, then an object with the level and code. */
    private static byte[] command(String name, int transaction, String level, String code) {
        ByteBuffer amf = ByteBuffer.allocate(256);
        RtmpHelper.rtmp_write_string(amf, name);
        RtmpHelper.rtmp_write_number(amf, transaction);
        RtmpHelper.rtmp_write_null(amf);
        RtmpHelper.rtmp_write_object_start(amf);
        RtmpHelper.rtmp_write_field_name(amf, "level");
        RtmpHelper.rtmp_write_string(amf, level);
        RtmpHelper.rtmp_write_field_name(amf, "code");
        RtmpHelper.rtmp_write_string(amf, code);
        RtmpHelper.rtmp_write_object_end(amf);
        return Arrays.copyOf(amf.array(), amf.position());
    }

    @Test
    public void aRejectedConnectIsAnAuthFailureAndAnErrorStatusEndsThePlay() {
        connection.state_ = RtmpConnection.RTMP_CONNECTION_STATE.CONNECT;
        // Type 20 is an AMF0 command; with the state at CONNECT, an _error whose code is
        // Connect.Rejected is expected to give AUTH_FAIL and close.
        receive(chunks(3, 20, 0, command("_error", 1, "error", "NetConnection.Connect.Rejected"), 128), 1000);
        assertEquals(SldpPlayer.STATUS.AUTH_FAIL, connection.status_);
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.CLOSED, connection.state_);

        connection.state_ = RtmpConnection.RTMP_CONNECTION_STATE.PLAY;
        // The status is set first, so the check below shows that the error onStatus in PLAY closes
        // without setting a status of its own.
        connection.status_ = SldpPlayer.STATUS.UNKNOWN_FAIL;
        receive(chunks(3, 20, 0, command("onStatus", 0, "error", "NetStream.Play.StreamNotFound"), 128), 1000);
        assertEquals(SldpPlayer.STATUS.UNKNOWN_FAIL, connection.status_);
        assertEquals(RtmpConnection.RTMP_CONNECTION_STATE.CLOSED, connection.state_);
    }
}
