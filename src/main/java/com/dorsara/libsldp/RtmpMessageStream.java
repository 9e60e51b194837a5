/*
 * Turns the payloads of RTMP data, video and audio messages into player-side streams on the owning
 * RtmpConnection. processDataMessageAMF0 walks an AMF0 onMetaData command, hands each field to the
 * recursive putMeta to build a JSONObject for onRtmpMeta, and creates video or audio StreamBuffers
 * when codec ids appear. processVideoMessage accepts only AVC and processAudioMessage only AAC or
 * MP3; each latches the first codec it sees and refuses later changes. AVC and AAC need a sequence
 * header first: it is passed to the buffer as extradata, and later frames are copied out and
 * written to the same buffers. Every method reads by absolute index from 0 up to the buffer's
 * position, which marks the end of the payload.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RtmpMessageStream {
    private static final String TAG = "RtmpMessageStream";

    /**
     * Codec and format ids as they appear in RTMP tag headers; of these, only AVC, AAC and MP3 are
     * acted on below.
     */
    static final byte SORENSON_H263 = 2;
    static final byte SCREEN_VIDEO_VERSION_2 = 6;

    static final byte MP3 = 2;
    static final byte SPEEX = 11;

    /**
     * Gates for codec configuration: media arriving before the matching sequence header is
     * dropped, and nothing here clears these flags once set.
     */
    private boolean avc_descriptor_initialized_;
    private boolean aac_initialized_;

    RtmpConnection receiver_;
    private int msg_id_;

    /**
     * Codec ids latched from the first accepted message; -1 means none has been seen yet.
     */
    private int video_format_;
    private int sound_format_;

    RtmpMessageStream(RtmpConnection receiver, int msg_id) {
        receiver_ = receiver;
        msg_id_ = msg_id;

        video_format_ = -1;
        avc_descriptor_initialized_ = false;

        sound_format_ = -1;
        aac_initialized_ = false;
    }

    boolean processDataMessageAMF0(final ByteBuffer in) {
        int offset = 0;
        int processed;
        try {
            String funcName = RtmpHelper.rtmp_read_string(in, offset);
            // A string read spans 1 type byte, 2 length bytes and its UTF-8 bytes.
            offset += 1 + RtmpHelper.rtmp_name_size(in, offset + 1);

            if (funcName.equalsIgnoreCase("@setDataFrame")) {
                funcName = RtmpHelper.rtmp_read_string(in, offset);
                offset += 1 + RtmpHelper.rtmp_name_size(in, offset + 1);
            }

            if (funcName.equalsIgnoreCase("onMetaData")) {
                Log.d(TAG, "onMetaData");
                boolean streamCreated = false;
                JSONObject jsonObj = new JSONObject();
                int object_type = RtmpHelper.rtmp_read_object_type(in, offset);

                // AMF0 types: 8 = ECMA array, 3 = object
                if (8 == object_type) {
                    // ECMA array: the type byte plus a 4-byte element count, which is skipped
                    // because the loop runs until rtmp_get_field_name returns null.
                    offset += 5; // 1 + 4
                } else if (3 == object_type) {
                    offset += 1;
                } else {
                    return false;
                }

                // Kept so that a videocodecid seen after them creates the video buffer with the
                // right size; when width or height comes later, the existing buffer's size is
                // updated instead, so either order ends with the size. If neither came first, the
                // buffer starts at -1 by -1.
                int width = -1;
                int height = -1;
                while (true) {
                    String fieldName = RtmpHelper.rtmp_get_field_name(in, offset);
                    if (null == fieldName) {
                        break;
                    }
                    // A field name is a 2-byte length plus its UTF-8 bytes, with no type byte.
                    offset += RtmpHelper.rtmp_name_size(in, offset);
                    Log.d(TAG, fieldName);
                    // only collects the value; the offset is advanced by the branches below
                    putMeta(jsonObj, fieldName, in, offset);


                    if (fieldName.equalsIgnoreCase("width")) {
                        width = (int) RtmpHelper.rtmp_read_number(in, offset);
                        // A number is 1 type byte plus an 8-byte double, so 9 bytes.
                        offset += 9;
                        if (null != receiver_.videoStream) {
                            receiver_.videoStream.getSize().width = width;
                        }
                        continue;
                    }
                    if (fieldName.equalsIgnoreCase("height")) {
                        height = (int) RtmpHelper.rtmp_read_number(in, offset);
                        offset += 9;
                        if (null != receiver_.videoStream) {
                            receiver_.videoStream.getSize().height = height;
                        }
                        continue;
                    }
                    if (fieldName.equalsIgnoreCase("videocodecid")) {
                        // The codec id's value is not used; only its presence triggers buffer
                        // creation. Type 0 is a number and 2 a string; anything else is stepped
                        // over by rtmp_skip_field.
                        int type = RtmpHelper.rtmp_read_object_type(in, offset);
                        if (type == 0) {
                            RtmpHelper.rtmp_read_number(in, offset);
                            offset += 9;
                        } else if (2 == type) {
                            RtmpHelper.rtmp_read_string(in, offset);
                            offset += 1 + RtmpHelper.rtmp_name_size(in, offset + 1);
                        } else {
                            processed = RtmpHelper.rtmp_skip_field(in, offset, 0, 0);
                            offset += processed;
                        }
                        // The buffer is created only if none exists, so a repeated onMetaData
                        // keeps the current buffer and sends no new notification.
                        if (null == receiver_.videoStream) {
                            initVideoStream(width, height);
                            streamCreated = true;
                        }
                        continue;
                    }
                    if (fieldName.equalsIgnoreCase("audiocodecid")) {
                        int type = RtmpHelper.rtmp_read_object_type(in, offset);
                        if (type == 0) {
                            RtmpHelper.rtmp_read_number(in, offset);
                            offset += 9;
                        } else if (2 == type) {
                            RtmpHelper.rtmp_read_string(in, offset);
                            offset += 1 + RtmpHelper.rtmp_name_size(in, offset + 1);
                        } else {
                            processed = RtmpHelper.rtmp_skip_field(in, offset, 0, 0);
                            offset += processed;
                        }

                        if (null == receiver_.audioStream) {
                            initAudioStream();
                            streamCreated = true;
                        }
                        continue;
                    }
                    // Fields other than these four are only recorded in the JSON by putMeta and
                    // skipped here.
                    processed = RtmpHelper.rtmp_skip_field(in, offset, 0, 0);
                    offset += processed;
                }
                if (streamCreated) {
                    receiver_.onStreamInfoReceived();
                }
                receiver_.onRtmpMeta(jsonObj);
            }
        } catch (Exception | StackOverflowError e) {
            return false;
        }
        return true;
    }

    /**
     * Adds the AMF0 value at offset to listOrPair, under key for a JSONObject or appended for a
     * JSONArray (key is then null), and returns the number of bytes it spans. Examples: a number
     * spans 9, a boolean 2, the string "abc" 1+2+3 = 6. An unknown type adds nothing and returns
     * 0, which a nested caller treats as failure; a nested failure returns -1 and drops the
     * enclosing container. Recursion depth follows the nesting depth of the data.
     */
    private static int putMeta(Object listOrPair, String key, ByteBuffer buffer, int offset)
            throws RtmpHelper.RtmpHelperException, JSONException {

        int len = -1;
        int steppedByOffset = 0;
        int object_type = RtmpHelper.rtmp_read_object_type(buffer, offset);
        // AMF0 types: 0 = number, 1 = bool, 2 = string, 3 = object, 8 = ECMA array, 10 = strict array
        switch (object_type) {
            case 0:
                if (listOrPair instanceof JSONObject) {
                    ((JSONObject) listOrPair).put(key, RtmpHelper.rtmp_read_number(buffer, offset));
                } else if (listOrPair instanceof JSONArray) {
                    ((JSONArray) listOrPair).put(RtmpHelper.rtmp_read_number(buffer, offset));
                }
                steppedByOffset += 9;
                break;
            case 1:
                if (listOrPair instanceof JSONObject) {
                    ((JSONObject) listOrPair).put(key, RtmpHelper.rtmp_read_bool(buffer, offset));
                } else if (listOrPair instanceof JSONArray) {
                    ((JSONArray) listOrPair).put(RtmpHelper.rtmp_read_bool(buffer, offset));
                }
                steppedByOffset += 2;
                break;
            case 2:
                final String str = RtmpHelper.rtmp_read_string(buffer, offset);
                if (listOrPair instanceof JSONObject) {
                    ((JSONObject) listOrPair).put(key, str);
                } else if (listOrPair instanceof JSONArray) {
                    ((JSONArray) listOrPair).put(str);
                }
                // String: 1 type byte, 2-byte length, then the UTF-8 bytes.
                steppedByOffset += 1 + RtmpHelper.rtmp_name_size(buffer, offset + 1);
                break;
            case 8:
            case 3:
                // The type byte is consumed here; for an ECMA array the 4-byte count follows, and
                // a count of zero or less returns -1 even though members are then read by name
                // until none is found.
                offset++;
                steppedByOffset++;
                int array_len = 0;
                if (object_type == 8) {
                    array_len = RtmpHelper.rtmp_read_array_len(buffer, offset);
                    if (array_len <= 0) {
                        return -1;
                    }
                    offset += 4;
                    steppedByOffset += 4;
                }
                final JSONObject jsObj = new JSONObject();
                while (true) {
                    String arrKey = RtmpHelper.rtmp_get_field_name(buffer, offset);
                    if (null == arrKey) {
                        break;
                    }
                    steppedByOffset += RtmpHelper.rtmp_name_size(buffer, offset);
                    offset += RtmpHelper.rtmp_name_size(buffer, offset);

                    len = putMeta(jsObj, arrKey, buffer, offset);
                    if (len <= 0) {
                        return -1;
                    }
                    offset += len;
                    steppedByOffset += len;
                }
                // Adds the three closing bytes of the AMF0 object (an empty name and the end
                // marker) after the last field; offset is not moved since it is not read again.
                // Example: an object with one number field "w" spans 1 + (2+1) + 9 + 3 = 16 bytes.
                steppedByOffset += 3;

                if (listOrPair instanceof JSONObject) {
                    ((JSONObject) listOrPair).put(key, jsObj);
                } else if (listOrPair instanceof JSONArray) {
                    ((JSONArray) listOrPair).put(jsObj);
                }
                break;
            case 10:
                // Strict array: type byte, 4-byte count, then exactly that many unnamed values
                // with no end marker, each appended through a null key.
                offset++;
                steppedByOffset++;

                array_len = RtmpHelper.rtmp_read_array_len(buffer, offset);
                if (array_len <= 0) {
                    return -1;
                }
                offset += 4;
                steppedByOffset += 4;

                JSONArray jsArr = new JSONArray();
                for (int i = 0; i < array_len; ++i) {
                    len = putMeta(jsArr, null, buffer, offset);
                    if (len <= 0) {
                        return -1;
                    }
                    offset += len;
                    steppedByOffset += len;
                }
                if (listOrPair instanceof JSONObject) {
                    ((JSONObject) listOrPair).put(key, jsArr);
                } else if (listOrPair instanceof JSONArray) {
                    ((JSONArray) listOrPair).put(jsArr);
                }
                break;
            default:
                break;
        }
        return steppedByOffset;
    }

    /**
     * Frame types sit in the high nibble of video byte 0 and codec ids in the low nibble, so
     * GENERATED_KEY_FRAME and ON2VP6 share the value 4 without clashing.
     */
    static final byte KEY_FRAME = 1;
    static final byte INTER_FRAME = 2;

    static final byte DISPOSABLE_INTER_FRAME = 3;
    static final byte GENERATED_KEY_FRAME = 4;
    static final byte ON2VP6 = 4;
    static final byte ON2VP6_WITH_ALPHA_CHANNEL = 5;
    static final byte SCREEN_VIDEO = 3;
    static final byte AVC = 7;
    static final byte VIDEO_INFO_COMMAND_FRAME = 5;

    static final byte AAC = 10;
    static final byte PCMU = 8;
    static final byte PCMA = 7;

    /**
     * The payload occupies indexes 0 up to buffer.position(). Byte 0 holds frame type and codec,
     * byte 1 the AVC packet type, bytes 2..4 the composition time, and the rest goes to the video
     * buffer. Example: a first byte of 0x17 gives frame type 1 (key frame) and codec 7 (AVC); 0x27
     * gives an inter frame.
     */
    boolean processVideoMessage(final ByteBuffer buffer, int timestamp) {
        if (buffer.position() < 1) {
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }
        final int frame_type = (buffer.get(0) & 0xF0) >> 4;
        final int codec_id = (buffer.get(0)) & 0x0F;
        int offset = 1;

        if (codec_id != AVC) {
            Log.e(TAG, String.format("[VM] wrong codec %d", codec_id));
            return false;
        }

        // The first accepted message fixes the codec; since only AVC passes the check above, this
        // latches 7.
        if (video_format_ == -1) {
            video_format_ = codec_id;
        }

        if (video_format_ != codec_id) {
            Log.e(TAG, String.format("[VM] video codec changed %d->%d", video_format_, codec_id));
            return false;
        }

        // Video info/command frames are acknowledged and dropped before the packet-type byte is
        // required.
        if (frame_type == VIDEO_INFO_COMMAND_FRAME) {
            return true;
        }

        if (buffer.position() < 2) {
            Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
            return false;
        }

        if (video_format_ == AVC) {
            final int avc_packet_type = buffer.get(offset++);
            // Packet type 2 (end of sequence) passes this check but matches neither branch below,
            // so it is accepted and ignored.
            if (avc_packet_type != 0
                    && avc_packet_type != 1
                    && avc_packet_type != 2) {
                Log.e(TAG, String.format("[VM] avc packet type not supported %d", avc_packet_type));
                return false;
            }

            if (buffer.position() < 5) {
                Log.e(TAG, String.format("[VM] wrong message size %d", buffer.position()));
                return false;
            }

            // Big-endian 24-bit composition time from bytes 2..4. Example: 00 01 F4 gives 500.
            final int composition_time = ((buffer.get(offset) & 0xFF) << 16) +
                    ((buffer.get(offset + 1) & 0xFF) << 8) +
                    ((buffer.get(offset + 2)) & 0xFF);

            offset += 3;

            // Packets before the sequence header are dropped but reported as success, so
            // processing continues; the audio path treats the same case as failure.
            if (!avc_descriptor_initialized_ && avc_packet_type != 0) {
                Log.e(TAG, "[VM] we need to have AVC SEQUENCE HEADER first");
                return true;
            }

            // The bytes after the 5-byte prefix are the AVC configuration; when no buffer exists
            // yet, the width and height parsed from them size the new one. A later header is
            // passed to setExtradata again.
            if (avc_packet_type == AVC_SEQUENCE_HEADER) {
                avc_descriptor_initialized_ = true;
                byte[] avc_seq_header = new byte[buffer.position() - 5];
                int i = 0;
                int j = offset;
                while (j < buffer.position()) {
                    avc_seq_header[i++] = buffer.get(j++);
                }
                if (null == receiver_.videoStream) {
                    CodecData seqData = CodecData.parseSeqHeader("video/avc", avc_seq_header);
                    if (null != seqData) {
                        initVideoStream(seqData.getWidth(), seqData.getHeight());
                        receiver_.onStreamInfoReceived();
                    }
                }
                receiver_.videoStream.setExtradata(avc_seq_header);
            } else if (avc_packet_type == AVC_NALU) {
                final byte[] nalu = new byte[buffer.position() - 5];
                int i = 0;
                int j = offset;
                while (j < buffer.position()) {
                    nalu[i++] = buffer.get(j++);
                }
                // The key-frame flag comes only from frame type 1; frame types 3 and 4 are written
                // as non-key.
                receiver_.videoStream.writeAvcFrame(timestamp, composition_time, nalu, frame_type == KEY_FRAME);
            }
        } else {
            Log.e(TAG, String.format("unsupported video format %d", video_format_));
            return false;
        }
        return true;
    }

    // Sound format: 10 =  AAC, 2 = MP3
    static final byte AVC_SEQUENCE_HEADER = 0;
    static final byte AVC_NALU = 1;
    static final byte AVC_END_OF_SEQUENCE = 2;

    static final byte AAC_SEQUENCE_HEADER = 0;
    static final byte AAC_RAW = 1;

    /**
     * Byte 0's high nibble is the sound format: 0xAF gives 10 (AAC) and 0x2F gives 2 (MP3). AAC
     * payloads carry a packet-type byte at index 1 and media from index 2; MP3 media starts at
     * index 1. The first accepted message creates the audio buffer if metadata did not, and fixes
     * the format.
     */
    boolean processAudioMessage(final ByteBuffer in, int timestamp) {
        if (in.position() < 1) {
            Log.e(TAG, String.format("[AM] wrong message size %d", in.position()));
            return false;
        }

        int sound_format = (in.get(0) & 0xF0) >> 4;
        if (sound_format != AAC && sound_format != MP3) {
            Log.e(TAG, String.format("[AM] format not supported %d", sound_format));
            return false;
        }

        if (sound_format_ == -1) {
            if (null == receiver_.audioStream) {
                initAudioStream();
                receiver_.onStreamInfoReceived();
            }
            sound_format_ = sound_format;
        }

        if (sound_format != sound_format_) {
            Log.e(TAG, String.format("[AM] sound format changed %d->%d", sound_format_, sound_format));
            return false;
        }

        int offset = 1;
        if (sound_format == AAC) {
            if (in.position() < 2) {
                Log.e(TAG, String.format("[AM] wrong message size %d", in.position()));
                return false;
            }

            final int aac_packet_type = in.get(offset++);
            // Unlike video, raw AAC before its sequence header is reported as failure.
            if (!aac_initialized_ && aac_packet_type != AAC_SEQUENCE_HEADER) {
                Log.e(TAG, "[AM] aac data MUST follow aac sequence header");
                return false;
            }
            if (aac_packet_type == AAC_SEQUENCE_HEADER) {
                aac_initialized_ = true;
                // Requires at least 2 bytes of codec configuration after the 2-byte prefix.
                if (in.position() < 4) {
                    Log.e(TAG, String.format("[AM] wrong message size %d", in.position()));
                    return false;
                }
                byte[] sequence_header = new byte[in.position() - 2];
                int i = offset, j = 0;
                while (i < in.position()) {
                    sequence_header[j++] = in.get(i++);
                }

                receiver_.audioStream.setExtradata(sequence_header);
                return true;
            }
        }
        // offset is 2 for AAC raw data and 1 for MP3, so the copy starts just after the header
        // bytes; a composition offset of 0 is passed because RTMP audio carries none.
        byte[] aframe = new byte[in.position() - offset];
        int i = 0;
        int j = offset;
        while (j < in.position()) {
            aframe[i++] = in.get(j++);
        }

        switch (sound_format) {
            case AAC:
                receiver_.audioStream.writeAacFrame(timestamp, 0, aframe);
                break;
            case MP3:
                receiver_.audioStream.writeMp3Frame(timestamp, 0, aframe);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Timescale 1000 matches RTMP's millisecond timestamps; video uses stream id 1 and audio id 2,
     * and both are named app/stream from the connection. Width or height may be -1 when metadata
     * lacked them before videocodecid.
     */
    private void initVideoStream(int width, int height) {
        receiver_.videoStream = StreamBuffer.createVideoBuffer();
        receiver_.videoStream.setTimescale(1000);
        receiver_.videoStream.setConnectionId(receiver_.connectionId_);
        receiver_.videoStream.setStreamId(1);
        receiver_.videoStream.setSize(new SldpPlayer.Size(width, height));
        receiver_.videoStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.videoStream.setStream(receiver_.app_ + "/" + receiver_.stream_);
    }

    private void initAudioStream() {
        receiver_.audioStream = StreamBuffer.createAudioBuffer();
        receiver_.audioStream.setTimescale(1000);
        receiver_.audioStream.setConnectionId(receiver_.connectionId_);
        receiver_.audioStream.setStreamId(2);
        receiver_.audioStream.setState(StreamBuffer.STATE.PLAY);
        receiver_.audioStream.setStream(receiver_.app_ + "/" + receiver_.stream_);
    }
}
