/*
 * Encodes the header placed before each RTMP chunk for one message type, picking the smallest
 * header form that the previous message allows. encodeHeader compares each call's length and
 * timestamp with the fields left by the prior call. Calls must therefore come in sending order,
 * and one instance serves one run of messages. The chosen form sets how many bytes go into the
 * caller's buffer, and the method returns that count.
 */
package com.dorsara.libstream;

/**
 * Builds RTMP chunk headers for messages of one message type.
 */
class ChunkHeaderEncoder {
    static final String TAG = "Rtmp";

    int lastTimestamp = 0;
    int timestampDelta = 0;
    int messageLength = 0;
    /**
     * -1 marks that no header has been encoded yet, which forces a full type 0 header on the first
     * call.
     */
    int headerType = -1;
    int messageStreamId = 0;

    byte messageTypeId;
    ChunkHeaderEncoder(byte messageTypeId) {
        this.messageTypeId = messageTypeId;
    }

    void setMessageStreamId(int stream_id) {
        messageStreamId = stream_id;
    }
    /**
     * @param header output buffer for the chunk header
     * @param length message length
     * @param timestamp message timestamp
     * @return header size, bytes
     */
    int encodeHeader(byte[] header, int length, int timestamp){
        int data_pos = 0;
        if (headerType == -1) { // type 0 - first message
            headerType = 0;
            timestampDelta = timestamp;
            lastTimestamp = timestamp;
            messageLength = length;
        } else if(timestamp < lastTimestamp) { // type 0
            headerType = 0;
            timestampDelta = timestamp;
            lastTimestamp = timestamp;
            messageLength = length;
        } else if(messageLength != length) { // type 1
            headerType = 1;
            timestampDelta = timestamp - lastTimestamp;
            lastTimestamp = timestamp;
            messageLength = length;
        } else if((timestamp - lastTimestamp) == timestampDelta) { // type 3
            headerType = 3;
            lastTimestamp = timestamp;
        } else { // type 2
            headerType = 2;
            timestampDelta = timestamp - lastTimestamp;
            lastTimestamp = timestamp;
        }
        // chunk stream id depends on the message type
        int chunkStreamId = (
            messageTypeId == 8 ? 0b110 :
            messageTypeId == 9 ? 0b101 :
            messageTypeId == 18 ? 0b100 : 0b000
        );
        // The format type goes in the top two bits and the chunk stream id in the low six; for
        // example, type 1 with message type 9 gives 0x45.
        header[0] = (byte)(headerType<<6 | chunkStreamId);
        switch (headerType) {
            case 0: {
                // Values of 0xFFFFFF or more don't fit the 24-bit field, so the field holds
                // 0xFFFFFF and the full value follows as four extra bytes.
                if (lastTimestamp >= 0xFFFFFF) {
                    BinaryWriter.putInt24(header, 1, 0xFFFFFF);
                } else {
                    BinaryWriter.putInt24(header, 1, lastTimestamp);
                }
                BinaryWriter.putInt24(header, 4, messageLength);
                header[7] = messageTypeId;
                BinaryWriter.putInt32Le(header, 8, messageStreamId);
                // The type 0 header is 1 basic byte, 3 timestamp, 3 length, 1 type id and 4 stream
                // id bytes.
                data_pos = 12;
                if (lastTimestamp >= 0xFFFFFF) {
                    BinaryWriter.putInt32(header, data_pos, lastTimestamp);
                    data_pos += 4;
                }
                break;
            }
            case 1: {
                if (timestampDelta >= 0xFFFFFF) {
                    BinaryWriter.putInt24(header, 1, 0xFFFFFF);
                } else {
                    BinaryWriter.putInt24(header, 1, timestampDelta);
                }
                BinaryWriter.putInt24(header, 4, messageLength);
                header[7] = messageTypeId;
                // Type 1 leaves out the stream id and ends after 8 bytes.
                data_pos = 8;
                if (timestampDelta >= 0xFFFFFF) {
                    BinaryWriter.putInt32(header, data_pos, timestampDelta);
                    data_pos += 4;
                }
                break;
            }
            case 2: {
                if (timestampDelta >= 0xFFFFFF) {
                    BinaryWriter.putInt24(header, 1, 0xFFFFFF);
                } else {
                    BinaryWriter.putInt24(header, 1, timestampDelta);
                }
                // Type 2 carries only the delta, for 4 bytes.
                data_pos = 4;
                if (timestampDelta >= 0xFFFFFF) {
                    BinaryWriter.putInt32(header, data_pos, timestampDelta);
                    data_pos += 4;
                }
                break;
            }
            default: { // type 3
                data_pos = 1;
                if (timestampDelta >= 0xFFFFFF) {
                    // Type 3 repeats the extended timestamp whenever the reused delta needed one,
                    // which grows the header from 1 to 5 bytes.
                    BinaryWriter.putInt32(header, 1, timestampDelta);
                    data_pos += 4;
                }
                break;
            }
        }
        // The buffer must hold at least 16 bytes, which is a type 0 header plus an extended
        // timestamp.
        return data_pos;
    }

}
