/*
 * Rebuilds the RTMP messages of one chunk stream id from chunks that may arrive split across
 * reads. processChunk parses the basic and message headers, where fmt 1 to 3 reuse fields kept
 * from earlier headers, and copies payload up to the connection's incoming chunk size. When the
 * message buffer is full, on_message dispatches it by type: protocol control updates the
 * connection, media and data go to an RtmpMessageStream, and command answers settle pending
 * transactions. Header and payload bytes are added to the connection's total_received_size_, and
 * the result flags are OR-ed together.
 */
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

    /**
     * With NEED_MORE_DATA alone, a chunk's payload is only partly read; with CHUNK_END as well,
     * the next header is not all in the buffer and nothing was consumed.
     */
    static final int NEED_MORE_DATA = 0x01;
    static final int FAILED = 0x02;
    static final int REPLY_WANTED = 0x04;
    static final int CHUNK_END = 0x08;
    static final int AUTH_FAILED = 0x20;

    /**
     * Message header sizes by fmt: 0 is the full header, 1 drops the stream id, 2 keeps only the
     * timestamp delta, and 3 has none.
     */
    private static final int[] MESSAGE_HEADER_SIZES = {11, 7, 3, 0};

    private final RtmpConnection connection_;
    private final int chunk_stream_id_;

    private int timestamp_;
    /**
     * timestamp_field_ holds the last fmt 0 to 2 timestamp or delta, which fmt 3 chunks reuse.
     * extended_timestamp_ also persists, because fmt 3 chunks then carry the 4-byte field too.
     */
    private int timestamp_field_;
    private boolean extended_timestamp_;
    private int length_;
    private int type_;
    private int message_stream_id_;

    /**
     * message_ is null between messages, and chunk_left_ counts the payload bytes still due for
     * the current chunk.
     */
    private ByteBuffer message_;
    private int chunk_left_;
    private int complete_index_;

    RtmpChunkStream(RtmpConnection connection, int chunkStreamId) {
        connection_ = connection;
        chunk_stream_id_ = chunkStreamId;
    }

    /**
     * The messages this stream started less those it finished since the last call.
     */
    int get_message_complete_index() {
        int index = complete_index_;
        complete_index_ = 0;
        return index;
    }

    /**
     * Reads the chunk header when a chunk starts here, leaving the buffer as it was when the
     * header is not all there, then as much of the chunk's payload as the buffer holds.
     */
    int processChunk(ByteBuffer buffer) {
        if (chunk_left_ == 0) {
            int start = buffer.position();
            // Absolute gets leave the position at start, so an incomplete header can be read again
            // later; at least one byte must remain.
            int first = buffer.get(start) & 0xFF;
            int fmt = first >> 6;
            // A chunk stream id field of 0 or 1 selects the 2- or 3-byte basic header; first byte
            // 0x43 gives fmt 1 and a total header of 1 + 7 = 8.
            int basicSize = (first & 0x3F) == 0 ? 2 : (first & 0x3F) == 1 ? 3 : 1;
            int headerSize = basicSize + MESSAGE_HEADER_SIZES[fmt];
            if (buffer.remaining() < headerSize) {
                return NEED_MORE_DATA | CHUNK_END;
            }
            int p = start + basicSize;
            if (fmt <= 2) {
                timestamp_field_ = get_uint24(buffer, p);
                extended_timestamp_ = timestamp_field_ == 0xFFFFFF;
            }
            if (extended_timestamp_) {
                if (buffer.remaining() < headerSize + 4) {
                    return NEED_MORE_DATA | CHUNK_END;
                }
                if (fmt <= 2) {
                    timestamp_field_ = buffer.getInt(start + headerSize);
                }
                headerSize += 4;
            }
            if (fmt <= 1) {
                length_ = get_uint24(buffer, p + 3);
                type_ = buffer.get(p + 6) & 0xFF;
            }
            if (fmt == 0) {
                // The message stream id is little-endian on the wire, unlike the other fields.
                message_stream_id_ = Integer.reverseBytes(buffer.getInt(p + 7));
                timestamp_ = timestamp_field_;
            } else if (fmt != 3 || message_ == null) {
                timestamp_ += timestamp_field_;
            }
            if (message_ == null) {
                message_ = ByteBuffer.allocate(length_);
                complete_index_++;
            }
            // A chunk carries the lesser of the chunk size and what the message still needs, so
            // chunk size 128 and a 300-byte message give 128, 128 and 44.
            chunk_left_ = Math.min(connection_.get_incoming_chunk_size(), message_.remaining());
            buffer.position(start + headerSize);
            connection_.total_received_size_ += headerSize;
        }
        int length = Math.min(chunk_left_, buffer.remaining());
        // Copies through the backing array, so the buffer must be array-backed; arrayOffset covers
        // buffers sliced from a larger array.
        message_.put(buffer.array(), buffer.arrayOffset() + buffer.position(), length);
        buffer.position(buffer.position() + length);
        chunk_left_ -= length;
        connection_.total_received_size_ += length;
        if (chunk_left_ > 0) {
            return NEED_MORE_DATA;
        }
        int result = CHUNK_END;
        // message_ is detached before dispatch, so an error in on_message still leaves the stream
        // ready for the next message.
        if (!message_.hasRemaining()) {
            ByteBuffer message = message_;
            message_ = null;
            complete_index_--;
            result |= on_message(message);
        }
        return result;
    }

    private static int get_uint24(ByteBuffer buffer, int offset) {
        return ((buffer.get(offset) & 0xFF) << 16) | ((buffer.get(offset + 1) & 0xFF) << 8) | (buffer.get(offset + 2) & 0xFF);
    }

    private int on_message(ByteBuffer message) {
        try {
            switch (type_) {
                case 1: // set chunk size
                    // Only the low 31 bits are taken as the chunk size.
                    connection_.set_incoming_chunk_size(message.getInt(0) & 0x7FFFFFFF);
                    return 0;
                case 4: // user control
                    return on_user_control(message);
                case 5: // window acknowledgement size
                    connection_.set_acknowledgement_size(message.getInt(0));
                    return 0;
                case 8:
                case 9:
                case 18: {
                    // Some servers send the played stream's media on message stream 0.
                    RtmpMessageStream stream = connection_.get_message_stream(message_stream_id_);
                    if (stream == null) {
                        // Falls back to the stream whose id the connection holds in
                        // rtmp_streamid_.
                        stream = connection_.get_message_stream((int) connection_.rtmp_streamid_);
                    }
                    if (stream == null) {
                        return 0;
                    }
                    boolean handled = type_ == 8 ? stream.processAudioMessage(message, timestamp_)
                            : type_ == 9 ? stream.processVideoMessage(message, timestamp_)
                            : stream.processDataMessageAMF0(message);
                    return handled ? 0 : FAILED;
                }
                case 20:
                    return on_command(message);
                default:
                    return 0;
            }
        } catch (Exception e) {
            // Any exception, such as a read past the end of the message, is logged and reported as
            // FAILED.
            Log.e(TAG, "chunk stream " + chunk_stream_id_ + ", message type " + type_ + ": " + e);
            return FAILED;
        }
    }

    /**
     * Answers a ping request (event 6) with a ping response (event 7) holding the same time.
     */
    private int on_user_control(ByteBuffer message) throws Exception {
        // The position equals the message length after the puts; a ping request needs event type 6
        // plus a 4-byte time.
        if (message.position() < 6 || message.getShort(0) != 6) {
            return 0;
        }
        // A fmt 0 header with zero timestamp, a 3-byte length of 6, type 4 and message stream id
        // 0.
        byte[] header = new byte[12];
        header[0] = connection_.RTMP_NETWORK_CHANNEL;
        header[6] = 6; // message length
        header[7] = 4; // user control
        byte[] body = new byte[6];
        body[1] = 7;
        for (int i = 2; i < 6; i++) {
            body[i] = message.get(i);
        }
        connection_.Append(header);
        connection_.Send(body);
        return REPLY_WANTED;
    }

    private int on_command(ByteBuffer message) throws RtmpHelper.RtmpHelperException {
        String name = RtmpHelper.rtmp_read_string(message, 0);
        // Skips the name's type byte and its length-prefixed bytes to land on the transaction id.
        int offset = 1 + RtmpHelper.rtmp_name_size(message, 1);
        double transactionId = RtmpHelper.rtmp_read_number(message, offset);
        // 9 bytes: the number type byte and an 8-byte double.
        offset += 9;
        RtmpConnection.RtmpCommandResponse response = connection_.get_command_response(transactionId);
        switch (name) {
            case "_result":
                if (response == RtmpConnection.RtmpCommandResponse.CONNECT) {
                    connection_.success_command_response(transactionId, 0);
                } else if (response == RtmpConnection.RtmpCommandResponse.CREATE_STREAM) {
                    // createStream's _result puts a command object before the stream id, so that
                    // object is skipped first.
                    offset += RtmpHelper.rtmp_skip_field(message, offset, 0, 0);
                    double streamId = RtmpHelper.rtmp_read_number(message, offset);
                    connection_.get_next_message_stream((int) streamId);
                    connection_.success_command_response(transactionId, streamId);
                }
                return 0;
            case "_error":
                Log.e(TAG, "command " + transactionId + " failed");
                // An error answer to the connect transaction also sets AUTH_FAILED.
                return FAILED | (response == RtmpConnection.RtmpCommandResponse.CONNECT ? AUTH_FAILED : 0);
            case "onStatus":
                // Skips the command object to reach the info object.
                return on_status(message, offset + RtmpHelper.rtmp_skip_field(message, offset, 0, 0));
            default:
                return 0;
        }
    }

    private int on_status(ByteBuffer message, int offset) throws RtmpHelper.RtmpHelperException {
        String code = "";
        String level = "";
        // Only an object holds code and level; otherwise both stay empty and the result is 0.
        if (RtmpHelper.rtmp_read_object_type(message, offset) == RtmpHelper.AMF0_OBJECT) {
            offset++;
            String field;
            while ((field = RtmpHelper.rtmp_get_field_name(message, offset)) != null) {
                offset += RtmpHelper.rtmp_name_size(message, offset);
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
        // Play.Start or Play.Reset while in PLAY completes the pending play under transaction -1
        // with this stream's message stream id.
        if ((code.equals("NetStream.Play.Start") || code.equals("NetStream.Play.Reset"))
                && connection_.state_ == RtmpConnection.RTMP_CONNECTION_STATE.PLAY) {
            connection_.success_command_response(-1, message_stream_id_);
        }
        return 0;
    }
}
