package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * One chunk stream of an RTMP connection: it reads chunks, gathers their messages across chunks
 * and reads, and acts on each whole message. processChunk returns the flags that
 * RtmpConnection.processChunks reads.
 */
class RtmpChunkStream {
    private static final String TAG = "RtmpChunkStream";

    static final int NEED_MORE_DATA = 0x01;
    static final int FAILED = 0x02;
    static final int REPLY_WANTED = 0x04;
    static final int CHUNK_END = 0x08;
    static final int AUTH_FAILED = 0x20;

    private static final int[] MESSAGE_HEADER_SIZES = {11, 7, 3, 0};

    private final RtmpConnection mConnection;
    private final int mChunkStreamId;

    private int mTimestamp;
    private int mTimestampField;
    private boolean mExtendedTimestamp;
    private int mLength;
    private int mType;
    private int mMessageStreamId;

    private ByteBuffer mMessage;
    private int mChunkLeft;
    private int mCompleteIndex;

    RtmpChunkStream(RtmpConnection connection, int chunkStreamId) {
        mConnection = connection;
        mChunkStreamId = chunkStreamId;
    }

    /**
     * The messages this stream started less those it finished since the last call.
     */
    int get_message_complete_index() {
        int index = mCompleteIndex;
        mCompleteIndex = 0;
        return index;
    }

    /**
     * Reads the chunk header when a chunk starts here, leaving the buffer as it was when the
     * header is not all there, then as much of the chunk's payload as the buffer holds.
     */
    int processChunk(ByteBuffer buffer) {
        if (mChunkLeft == 0) {
            int start = buffer.position();
            int first = buffer.get(start) & 0xFF;
            int fmt = first >> 6;
            int basicSize = (first & 0x3F) == 0 ? 2 : (first & 0x3F) == 1 ? 3 : 1;
            int headerSize = basicSize + MESSAGE_HEADER_SIZES[fmt];
            if (buffer.remaining() < headerSize) {
                return NEED_MORE_DATA | CHUNK_END;
            }
            int p = start + basicSize;
            if (fmt <= 2) {
                mTimestampField = get24(buffer, p);
                mExtendedTimestamp = mTimestampField == 0xFFFFFF;
            }
            if (mExtendedTimestamp) {
                if (buffer.remaining() < headerSize + 4) {
                    return NEED_MORE_DATA | CHUNK_END;
                }
                if (fmt <= 2) {
                    mTimestampField = buffer.getInt(start + headerSize);
                }
                headerSize += 4;
            }
            if (fmt <= 1) {
                mLength = get24(buffer, p + 3);
                mType = buffer.get(p + 6) & 0xFF;
            }
            if (fmt == 0) {
                mMessageStreamId = Integer.reverseBytes(buffer.getInt(p + 7));
                mTimestamp = mTimestampField;
            } else if (fmt != 3 || mMessage == null) {
                mTimestamp += mTimestampField;
            }
            if (mMessage == null) {
                mMessage = ByteBuffer.allocate(mLength);
                mCompleteIndex++;
            }
            mChunkLeft = Math.min(mConnection.get_incomming_chunk_size(), mMessage.remaining());
            buffer.position(start + headerSize);
            mConnection.total_received_size_ += headerSize;
        }
        int length = Math.min(mChunkLeft, buffer.remaining());
        mMessage.put(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
        buffer.position(buffer.position() + length);
        mChunkLeft -= length;
        mConnection.total_received_size_ += length;
        if (mChunkLeft > 0) {
            return NEED_MORE_DATA;
        }
        int result = CHUNK_END;
        if (!mMessage.hasRemaining()) {
            ByteBuffer message = mMessage;
            mMessage = null;
            mCompleteIndex--;
            result |= onMessage(message);
        }
        return result;
    }

    private static int get24(ByteBuffer buffer, int offset) {
        return ((buffer.get(offset) & 0xFF) << 16) | ((buffer.get(offset + 1) & 0xFF) << 8) | (buffer.get(offset + 2) & 0xFF);
    }

    private int onMessage(ByteBuffer message) {
        try {
            switch (mType) {
                case 1: // set chunk size
                    mConnection.set_incomming_chunk_size(message.getInt(0) & 0x7FFFFFFF);
                    return 0;
                case 4: // user control
                    return onUserControl(message);
                case 5: // window acknowledgement size
                    mConnection.set_acknowledgement_size(message.getInt(0));
                    return 0;
                case 8:
                case 9:
                case 18: {
                    // Some servers send the played stream's media on message stream 0.
                    RtmpMessageStream stream = mConnection.get_message_stream(mMessageStreamId);
                    if (stream == null) {
                        stream = mConnection.get_message_stream((int) mConnection.rtmp_streamid_);
                    }
                    if (stream == null) {
                        return 0;
                    }
                    boolean handled = mType == 8 ? stream.processAudioMessage(message, mTimestamp)
                            : mType == 9 ? stream.processVideoMessage(message, mTimestamp)
                            : stream.processDataMessageAMF0(message);
                    return handled ? 0 : FAILED;
                }
                case 20:
                    return onCommand(message);
                default:
                    return 0;
            }
        } catch (Exception e) {
            Log.e(TAG, "chunk stream " + mChunkStreamId + ", message type " + mType + ": " + e);
            return FAILED;
        }
    }

    /**
     * Answers a ping request (event 6) with a ping response (event 7) holding the same time.
     */
    private int onUserControl(ByteBuffer message) throws Exception {
        if (message.position() < 6 || message.getShort(0) != 6) {
            return 0;
        }
        byte[] header = new byte[12];
        header[0] = mConnection.RTMP_NETWORK_CHANNEL;
        header[6] = 6; // message length
        header[7] = 4; // user control
        byte[] body = new byte[6];
        body[1] = 7;
        for (int i = 2; i < 6; i++) {
            body[i] = message.get(i);
        }
        mConnection.Append(header);
        mConnection.Send(body);
        return REPLY_WANTED;
    }

    private int onCommand(ByteBuffer message) throws RtmpHelper.RtmpHelperException {
        String name = RtmpHelper.rtmp_read_string(message, 0);
        int offset = 3 + name.length();
        double transactionId = RtmpHelper.rtmp_read_number(message, offset);
        offset += 9;
        RtmpConnection.RtmpCommandResponse response = mConnection.get_command_response(transactionId);
        switch (name) {
            case "_result":
                if (response == RtmpConnection.RtmpCommandResponse.CONNECT) {
                    mConnection.success_command_response(transactionId, 0);
                } else if (response == RtmpConnection.RtmpCommandResponse.CREATE_STREAM) {
                    offset += RtmpHelper.rtmp_skip_field(message, offset, 0, 0);
                    double streamId = RtmpHelper.rtmp_read_number(message, offset);
                    mConnection.get_next_message_stream((int) streamId);
                    mConnection.success_command_response(transactionId, streamId);
                }
                return 0;
            case "_error":
                Log.e(TAG, "command " + transactionId + " failed");
                return FAILED | (response == RtmpConnection.RtmpCommandResponse.CONNECT ? AUTH_FAILED : 0);
            case "onStatus":
                return onStatus(message, offset + RtmpHelper.rtmp_skip_field(message, offset, 0, 0));
            default:
                return 0;
        }
    }

    private int onStatus(ByteBuffer message, int offset) throws RtmpHelper.RtmpHelperException {
        String code = "";
        String level = "";
        if (RtmpHelper.rtmp_read_object_type(message, offset) == RtmpHelper.AMF0_OBJECT) {
            offset++;
            String field;
            while ((field = RtmpHelper.rtmp_get_field_name(message, offset)) != null) {
                offset += 2 + field.length();
                if (field.equals("code")) {
                    code = RtmpHelper.rtmp_read_string(message, offset);
                } else if (field.equals("level")) {
                    level = RtmpHelper.rtmp_read_string(message, offset);
                }
                offset += RtmpHelper.rtmp_skip_field(message, offset, 0, 0);
            }
        }
        Log.d(TAG, "onStatus " + level + " " + code);
        if (level.equals("error")) {
            return FAILED;
        }
        if ((code.equals("NetStream.Play.Start") || code.equals("NetStream.Play.Reset"))
                && mConnection.state_ == RtmpConnection.RTMP_CONNECTION_STATE.PLAY) {
            mConnection.success_command_response(-1, mMessageStreamId);
        }
        return 0;
    }
}
