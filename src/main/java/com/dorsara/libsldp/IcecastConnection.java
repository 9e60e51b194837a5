/*
 * Receives an Icecast audio stream over HTTP and turns it into timestamped MP3 or AAC frames.
 * After connecting, onConnect sends a GET request that asks for interleaved ICY metadata. onRecv
 * then parses the HTTP response headers, picks the audio format from the content type and creates
 * a single audio StreamBuffer. In the PLAY state, metadata blocks are cut out of each received
 * chunk and handed to ConnectionManager, the audio bytes are gathered in mFrameBuffer, and
 * processAudio scans that buffer for complete frames and writes them to the stream. mState drives
 * this sequence, and close moves it to CLOSED, after which incoming data is discarded.
 */
package com.dorsara.libsldp;

import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

class IcecastConnection extends BaseConnection {
    private static final String TAG = "IcecastConnection";

    private static final int MP3_HDR_SIZE = 4;
    private static final int ADTS_HDR_SIZE = 7;
    private static final int ADTS_CRC_SIZE = 2;
    /**
     * Stream timestamps are in milliseconds: timestamp() multiplies by this value and the stream's
     * timescale is set to the same value.
     */
    private static final int TIMESCALE = 1000;

    private enum CONNECTION_STATE {
        INITIAL,
        GET_URL,
        PLAY,
        CLOSED
    }

    private enum AUDIO_FORMAT {
        MP3,
        AAC,
        OGG,
        NONE
    }

    private CONNECTION_STATE mState = CONNECTION_STATE.INITIAL;
    /**
     * Status reported with DISCONNECTED by close; it stays CONN_FAIL unless a non-200 response
     * changes it to HANDSHAKE_FAIL.
     */
    private SldpPlayer.STATUS mStatus = SldpPlayer.STATUS.CONN_FAIL;

    private HttpParser mHttpParser = new HttpParser();
    /**
     * Holds audio bytes not yet cut into frames: appendFrameData writes into it, and processAudio
     * flips it for reading and compacts it back, so a partial frame carries over to the next
     * chunk.
     */
    private ByteBuffer mFrameBuffer = ByteBuffer.allocate(1024*1024);

    private StreamBuffer mAudioStream;
    private String mStream;
    private String mUser;
    private String mPass;

    /**
     * Count of frames written so far; together with mSamplesPerFrame it yields each frame's
     * timestamp.
     */
    private long mFrameCount;
    private int mSamplesPerFrame;
    /**
     * Set once the first valid frame is parsed, after which codec parameters are not read again.
     */
    private boolean mInitialized;

    /**
     * Bytes of audio still to come before the next metadata length byte, counted from the start of
     * the current receive buffer.
     */
    private int mMetadataPosition;
    private AUDIO_FORMAT mAudioFormat = AUDIO_FORMAT.NONE;

    IcecastConnection(final ConnectionConfig params) throws IOException {
        super(params);
        mStream = params.stream;
        mUser = params.user;
        mPass = params.pass;
    }

    @Override
    void onConnect() {
        Log.v(TAG, "onConnect");
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        sendPlayRequest();
        // Moving to GET_URL makes the next received bytes be parsed as the HTTP response.
        mState = CONNECTION_STATE.GET_URL;
    }

    private void sendPlayRequest() {
        Log.v(TAG, "sendPlayRequest " + mStream);
        try {
            Append(String.format("GET /%s HTTP/1.1\r\n", mStream));
            Append(String.format("Host: %s:%s\r\n", host_, Integer.toString(port_)));
            // Asks the server to interleave ICY metadata blocks with the audio; their spacing is
            // read from the response headers.
            Append(String.format("icy-metadata: 1\r\n"));
            // Basic authentication is sent only when both user and password are non-empty, with
            // the pair Base64 encoded without line breaks.
            if (mUser != null && mPass != null && mUser.length() > 0 && mPass.length() > 0) {
                String up = String.format("%s:%s", mUser, mPass);
                Append(String.format("Authorization: Basic %s\r\n", Base64.encodeToString(up.getBytes("US-ASCII"), Base64.NO_WRAP)));
            }
            Append(String.format("User-Agent: %s\r\n", ConnectionManager.INSTANCE.getUserAgent()));
            // The blank line ends the header block.
            Send("\r\n");
        } catch (Exception e) {
            e.printStackTrace();
            close();
        }
    }

    @Override
    void onRecv(ByteBuffer inBuf) {
        switch (mState) {
            case GET_URL:
                // The parser returns how many bytes the headers took, or a negative value on
                // malformed input; while the headers are incomplete nothing else happens and the
                // state stays GET_URL for the next chunk.
                int consumed = mHttpParser.parse(inBuf.array(), inBuf.limit());
                if (consumed < 0) {
                    Log.e(TAG, "failed to parse play response");
                    close();
                } else if (mHttpParser.getComplete()) {
                    // there is no handshake in icecast protocol so HandshakeError check has a little sense
                    final boolean handshakeSuccess = (mHttpParser.getStatusCode() == 200);
                    if (!handshakeSuccess) {
                        mStatus = SldpPlayer.STATUS.HANDSHAKE_FAIL;
                        try {
                            mInfo.put("statusCode", mHttpParser.getStatusCode());
                            mInfo.put("statusText", mHttpParser.getStatusText());
                        } catch (JSONException e) {
                            // nothing to do
                        }
                        close();
                    } else {
                        // One full interval of audio precedes the first metadata length byte, and
                        // reading resumes after the header bytes.
                        mMetadataPosition = mHttpParser.getMetadataInterval();
                        ((Buffer) inBuf).position(consumed);

                        // Any other content type leaves the format NONE, and processAudio then
                        // drops all audio bytes.
                        if (mHttpParser.getContentType().equalsIgnoreCase("audio/mpeg")) {
                            mAudioFormat = AUDIO_FORMAT.MP3;
                        } else if (mHttpParser.getContentType().equalsIgnoreCase("audio/aac") ||
                                mHttpParser.getContentType().equalsIgnoreCase("audio/aacp")) {
                            mAudioFormat = AUDIO_FORMAT.AAC;
                        }
                        // Created only when no stream exists yet, with stream id 0, which
                        // getStreamByStreamId matches.
                        if (mAudioStream == null) {
                            mAudioStream = StreamBuffer.createAudioBuffer();
                            mAudioStream.setConnectionId(connectionId_);
                            mAudioStream.setStreamId(0);
                            mAudioStream.setTimescale(TIMESCALE);
                            mAudioStream.setState(StreamBuffer.STATE.PLAY);
                            mAudioStream.setStream(mStream);
                        }

                        onStreamInfoReceived();

                        mState = CONNECTION_STATE.PLAY;
                        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
                    }
                }
                break;
            case PLAY:
                // Without a metadata interval the whole chunk is audio.
                if (mHttpParser.getMetadataInterval() <= 0) {
                    appendFrameData(inBuf.array(), inBuf.limit());
                    ((Buffer) inBuf).position(inBuf.limit());
                } else {
                    processIcecastStream(inBuf);
                }

                // Appending can overflow the frame buffer and close the connection, so frames are
                // parsed only while still playing.
                if (mState == CONNECTION_STATE.PLAY) {
                    processAudio();
                }

                break;
            // In any other state the data is discarded.
            default:
                ((Buffer) inBuf).position(inBuf.limit()); // mark buffer as consumed
                break;
        }
    }

    /**
     * Splits a chunk into audio and ICY metadata. Each pass needs the length byte at
     * mMetadataPosition plus the whole block after it; if the block is incomplete the method
     * returns without consuming the buffer. Otherwise it appends the audio before the byte, passes
     * the block of length×16 bytes to onIcyMeta, and compacts the rest to index 0. Example: with
     * interval 16000, position 6000, an 8000-byte chunk and length byte 2, 6000 bytes are
     * appended, 33 skipped and 1967 remain, so mMetadataPosition ends at 16000 - 1967 = 14033.
     */
    private void processIcecastStream(final ByteBuffer inBuf) {
        while (inBuf.limit() > mMetadataPosition) {
            int metaLength = BitStreamReader.toUnsigned(inBuf.get(mMetadataPosition)) * 16;
            if (inBuf.limit() < mMetadataPosition + 1 + metaLength) {
                Log.d(TAG, "incomplete metadata");
                return;
            }

            if (!appendFrameData(inBuf.array(), mMetadataPosition)) {
                ((Buffer) inBuf).position(inBuf.limit()); // mark buffer as consumed
                return;
            }

            ((Buffer) inBuf).position(mMetadataPosition + 1); // skip metalen

            if (metaLength > 0) {
                byte[] metaBuf = new byte[metaLength];
                inBuf.get(metaBuf);
                onIcyMeta(metaBuf);

                ((Buffer) inBuf).position(mMetadataPosition + 1 + metaLength);
            }

            mMetadataPosition = mHttpParser.getMetadataInterval();

            inBuf.compact();
            ((Buffer) inBuf).flip();
        }
        // Whatever remains is audio, and the position is reduced by its size so the count
        // continues into the next chunk.
        mMetadataPosition -= inBuf.limit();

        appendFrameData(inBuf.array(), inBuf.limit());
        ((Buffer) inBuf).position(inBuf.limit()); // mark buffer as consumed
    }

    /**
     * Copies the first length bytes of src. A negative length or one beyond the free space closes
     * the connection and returns false, so callers stop processing.
     */
    private boolean appendFrameData(final byte[] src, final int length) {
        if (length < 0 || length > mFrameBuffer.remaining()) {
            Log.e(TAG, "frame buffer overflow");
            close();
            return false;
        }
        mFrameBuffer.put(src, 0, length);
        return true;
    }

    /**
     * Frames are parsed from the start of the buffer, and the parse methods leave the position
     * after the last frame written. compact therefore drops consumed bytes and any junk before
     * them while keeping the tail; with format NONE the position is moved to the limit, so
     * everything is dropped.
     */
    private void processAudio() {
        ((Buffer) mFrameBuffer).flip(); // switch to read mode

        if (mAudioFormat == AUDIO_FORMAT.MP3) {
            processMpeg();
        } else if (mAudioFormat == AUDIO_FORMAT.AAC) {
            processAac();
        } else {
            ((Buffer) mFrameBuffer).position(mFrameBuffer.limit());
        }

        mFrameBuffer.compact(); // out-of-data bytes shifted,  switch to write mode
    }

    /**
     * Scans for ADTS frames. A frame is taken only when it has the 12-bit syncword 0xFFF, a known
     * sampling index and a length no shorter than its header, and when the next syncword sits at
     * offs + frameLength. This rejects false syncs but holds the last frame back until its
     * successor arrives. Example: protection absent and frameLength 371 at offset 0 give a 7-byte
     * header and 364 data bytes, emitted once the limit exceeds 378.
     */
    private void processAac() {
        int offs = 0;
        int protectionAbsent = 0;
        int profile = 0;
        int srate = 0;
        int channel = 0;
        int frameLength = 0;

        int hdrSize;
        int dataSize;
        int nextHdr;
        int nextSyncword;

        // Leaves room for a full header with CRC before any header byte is read.
        while (offs + ADTS_HDR_SIZE + ADTS_CRC_SIZE < mFrameBuffer.limit()) {
            int syncword = ((buffer(offs, 0) << 4) | (buffer(offs, 1) >> 4));

            if (syncword != 0x0FFF) {
                ++offs;
                continue;
            }

            protectionAbsent = buffer(offs, 1) & 0x01;
            // The 13-bit frame length spans bytes 3 to 5.
            frameLength = ((buffer(offs, 3) & 0x03) << 11) | (buffer(offs, 4) << 3) | (buffer(offs, 5) >> 5); // including hdrSize

            srate = (buffer(offs, 2) >> 2) & 0xF;
            if (CodecData.AAC_FREQUENCIES_MAP.get(srate) == null) {
                ++offs;
                continue;
            }

            // With protection_absent 0, a 2-byte CRC follows the 7-byte header and is skipped with
            // it.
            hdrSize = protectionAbsent == 1 ? ADTS_HDR_SIZE : (ADTS_HDR_SIZE + ADTS_CRC_SIZE);
            dataSize = frameLength - hdrSize;
            if (dataSize < 0) { // a false sync word: the frame can't be shorter than its header
                ++offs;
                continue;
            }
            nextHdr = offs + frameLength;

            if (nextHdr + hdrSize >= mFrameBuffer.limit()) {
                break;
            }

            nextSyncword = ((buffer(nextHdr, 0) << 4) | (buffer(nextHdr, 1) >> 4));
            if (nextSyncword != 0x0FFF) {
                ++offs;
                continue;
            }

            // Builds the 2-byte AudioSpecificConfig from the first frame: 5 bits of object type, 4
            // bits of sampling index and 4 bits of channel configuration. Example: ADTS profile 1
            // becomes object type 2, and with index 4 and 2 channels the bytes are 0x12 and 0x10.
            if (!mInitialized) {
                profile = (buffer(offs, 2) >> 6) & 0x03;
                channel = ((buffer(offs, 2) & 0x01) << 2) | (buffer(offs, 3) >> 6);

                ++profile; // Recommend using audioObjectType – 1 to represent the Audio Profile (LC, Main, SSR) in the ADTS fixed header.

                ByteBuffer extradata = ByteBuffer.allocate(2);
                extradata.put(0, (byte) ((profile << 3) | (srate >> 1)));
                extradata.put(1, (byte) (((srate & 0x01) << 7) | (channel << 3)));

                mAudioStream.setExtradata(extradata.array());
                Log.v(TAG, String.format("aac header; offset=%d, protectionAbsent=%d, profile=%d, srate=%d, channel=%d, frameLength=%d",
                        offs, protectionAbsent, profile, srate, channel, frameLength));

                mSamplesPerFrame = 1024;
                mInitialized = true;
            }

            ((Buffer) mFrameBuffer).position(offs + hdrSize);

            byte[] frameContent = new byte[dataSize];
            mFrameBuffer.get(frameContent);

            // Only the payload, without header or CRC, is written; the timestamp uses the rate the
            // sampling index maps to.
            long ts = timestamp(CodecData.AAC_FREQUENCIES_MAP.get(srate));
            mAudioStream.writeAacFrame(ts, 0, frameContent);
            ++mFrameCount;

            ((Buffer) mFrameBuffer).position(offs + frameLength);
            offs += frameLength;
        }
    }

    /**
     * Scans for MPEG audio frames in the same way. It requires an 11-bit sync (0xFF, then a byte
     * with its top three bits set), valid header fields, and a second sync exactly one frame
     * later; only then is the frame written, header included.
     */
    private void processMpeg() {
        int offs = 0;
        int version = 0;
        int layer = 0;
        int srateIdx = 0;
        int srate = 0;
        int brateIdx = 0;
        int brate = 0;
        int padding = 0;
        int frameLength;
        int nextHdr;

        while (offs + MP3_HDR_SIZE < mFrameBuffer.limit()) {
            if (((buffer(offs, 0) & 0xff) != 255) || ((buffer(offs, 1) & 0xe0) != 224)) {
                ++offs;
                continue;
            }

            // Version 1 is reserved. Layer bits 3, 2 and 1 map to layers 1, 2 and 3 through
            // abs(bits - 4), and bits 0 give 4, which is rejected. Sample-rate index 3 and
            // bit-rate indexes 0 and 15 are rejected too.
            version = (buffer(offs, 1) & 0x18) >> 3;
            layer = Math.abs(((buffer(offs, 1) & 0x06) >> 1) - 4);
            srateIdx = (buffer(offs, 2) & 0x0C) >> 2;
            brateIdx = (buffer(offs, 2) & 0xF0) >> 4;
            padding = (buffer(offs, 2) & 0x02) >> 1;

            if (version == 1 || layer > 3 || srateIdx >= 3 || brateIdx == 0xF || brateIdx == 0) {
                ++offs;
                continue;
            }

            srate = CodecData.MPEG_SAMPLE_RATES[version][srateIdx];
            // Odd version 3 selects the first three bit-rate columns by layer; other versions use
            // column 3 for layer 1 and column 4 for layers 2 and 3.
            if ((version & 0x01) == 1) {
                brate = CodecData.MPEG_BIT_RATES[brateIdx][layer - 1];
            } else {
                brate = CodecData.MPEG_BIT_RATES[brateIdx][((layer & 2) >> 1) + 3];
            }

            // Example: version 3, layer 3, a bit-rate entry of 128 and a rate of 44100 take the
            // 144 branch: 144*128*1000/44100 = 417 bytes, or 418 with padding.
            if (layer == 1) {
                // version-independent coefficient
                frameLength = 12*brate*1000/srate;
                // correct for slot-alignment
                frameLength = (frameLength + padding) * 4;
            } else {
                if (layer == 3 && (version == 0 || version == 2)) {
                    // version specific coefficient
                    frameLength = 72*brate*1000/srate;
                    // padding
                    frameLength += padding;
                } else {
                    // version specific coefficient
                    frameLength = 144*brate*1000/srate;
                    // padding
                    frameLength += padding;
                }
            }

            nextHdr = offs + frameLength;
            // As with AAC, a frame is held back until the header after it is in the buffer.
            if (nextHdr + MP3_HDR_SIZE >= mFrameBuffer.limit()) {
                break;
            }

            if (((buffer(nextHdr, 0) & 0xff) != 255) || ((buffer(nextHdr, 1) & 0xe0) != 224)) {
                ++offs;
                continue;
            }

            // Samples per frame is read once, from the first valid frame's version and layer.
            if (!mInitialized) {
                Log.v(TAG, String.format("version=%d, layer=%d, sampleRate=%d, bitRate=%d, padding=%d, frameLength=%d", version, layer, srate, brate, padding, frameLength));
                mSamplesPerFrame = CodecData.MPEG_SAMPLE_SIZES[version][layer];
                mInitialized = true;
            }

            ((Buffer) mFrameBuffer).position(offs);

            byte[] frameContent = new byte[frameLength];
            mFrameBuffer.get(frameContent);
            long ts = timestamp(srate);
            mAudioStream.writeMp3Frame(ts, 0, frameContent);
            ++mFrameCount;

            ((Buffer) mFrameBuffer).position(offs + frameLength);
            offs += frameLength;
        }
    }

    /**
     * Reads the byte at offsetIn + offsetHdr as 0 to 255 by absolute index, so the buffer position
     * is not moved.
     */
    private int buffer(int offsetIn, int offsetHdr) {
        return BitStreamReader.toUnsigned(mFrameBuffer.get(offsetIn + offsetHdr));
    }

    /**
     * Millisecond timestamp derived from the frame count, so it does not depend on arrival time.
     * Example: 1024-sample frames at 48000 Hz put frame 3 at 3*1024*1000/48000 = 64.
     */
    private long timestamp(int srate) {
        return (mFrameCount * mSamplesPerFrame * TIMESCALE / srate);
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        if (mAudioStream != null && mAudioStream.getStreamId() == streamId) {
            return mAudioStream;
        } else {
            return null;
        }
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        // Returns null, not an empty list, until the response has created the stream.
        ArrayList<StreamBuffer> buffers = null;
        if (mAudioStream != null) {
            buffers = new ArrayList<>();
            buffers.add(mAudioStream);
        }
        return buffers;
    }

    private void onIcyMeta(byte[] metaBuf) {
        ConnectionManager.INSTANCE.onIcyMeta(connectionId_, metaBuf);
    }

    @Override
    synchronized void close() {
        // Runs once: later calls see CLOSED and return, and the single DISCONNECTED notice carries
        // mStatus.
        if (mState != CONNECTION_STATE.CLOSED) {
            mState = CONNECTION_STATE.CLOSED;
            super.close();

            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, mStatus);
        }
    }
}
