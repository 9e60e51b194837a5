/*
 * Implements an RTMP playback client on top of BaseConnection, driven by the base class's
 * onConnect, onSend and onRecv callbacks. state_ moves through the handshake (C0+C1 out, S0+S1+S2
 * in, C2 out), then the connect, createStream and play commands. Each later step is sent from
 * onRecv only after processChunks has parsed a reply and success_command_response has set
 * reply_received_. processChunks splits incoming bytes into chunks, keeps one RtmpChunkStream per
 * chunk stream id across calls, and sends acknowledgements once the server's window is reached.
 * close is idempotent and reports status_ to listeners.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.json.JSONObject;

class RtmpConnection extends BaseConnection {
    private static final String TAG = "RtmpConnection";
    /**
     * Listed in the order a connection normally moves through them; any failure jumps straight to
     * CLOSED.
     */
    enum RTMP_CONNECTION_STATE {
        INITIAL,
        C0C1,
        C2,
        CONNECT,
        CREATE_STREAM,
        PLAY,
        RECV_FRAMES,
        CLOSED
    }
    byte[] rtmp_header = new byte[16];
    /**
     * Holds the number from the connect reply; stays -1 until that reply arrives in the CONNECT
     * state.
     */
    double clientid_ = -1;
    /**
     * Set from the createStream reply. It is then used as the message stream id in the play
     * header, and a play reply must carry the same number.
     */
    double rtmp_streamid_ = -1d;
    /**
     * Cleared at the start of every processChunks call, so onRecv moves on only when the reply
     * arrived in that very call.
     */
    boolean reply_received_ = false;
    RTMP_CONNECTION_STATE state_ = RTMP_CONNECTION_STATE.INITIAL;
    /**
     * Reported with the DISCONNECTED notification in close. It starts at CONN_FAIL, becomes
     * UNKNOWN_FAIL once the socket connects, and becomes AUTH_FAIL when a chunk reports an
     * authentication failure.
     */
    SldpPlayer.STATUS status_ = SldpPlayer.STATUS.CONN_FAIL;
    final int RTMP_HANDSHAKE_PACKET_SIZE = 1536;
    final byte RTMP_CLIENT_VER1 = 10;
    final byte RTMP_CLIENT_VER2 = 0;
    final byte RTMP_CLIENT_VER3 = 0;
    final byte RTMP_CLIENT_VER4 = 1;
    final byte RTMP_PROTOCOL_VERSION = 3;
    final byte RTMP_SYSTEM_CHANNEL = 3;
    /**
     * The version byte (C0) followed by the first eight bytes of C1: four zero bytes, then the
     * four client version bytes.
     */
    final byte[] RTMP_HANDSHAKE_HEADER = {RTMP_PROTOCOL_VERSION, 0, 0, 0, 0, RTMP_CLIENT_VER1, RTMP_CLIENT_VER2, RTMP_CLIENT_VER3, RTMP_CLIENT_VER4};
    final int CONNECT_COMMAND_MAX_SIZE = 3 * 1024;
    final byte RTMP_NETWORK_CHANNEL = 2;
    final byte RTMP_CHUNK_SIZE_TYPE = 1;
    /**
     * Advertised to the server before connect; it equals 1048576 and is written big-endian as 00
     * 10 00 00.
     */
    final int RTMP_PUBLISH_CHUNK_SIZE = 1024 * 1024;
    final byte RTMP_INVOKE_TYPE = 20;
    final static int PLAY_COMMAND_MAX_SIZE = 3 * 1024;
    /**
     * Highest message stream id handed out or registered so far; id 0 passed to
     * get_next_message_stream allocates the next one above it.
     */
    private int last_message_stream_id_ = 0;
    private HashMap<Integer, RtmpMessageStream> messageStreams_ = new HashMap<>();
    /**
     * The RTMP default chunk size. It holds until set_incoming_chunk_size is called.
     */
    int incoming_chunk_size_ = 128;
    /**
     * True when the next unread byte starts a chunk basic header. False when the last processChunk
     * left a chunk unfinished, so the same chunk_stream continues with the following bytes.
     */
    boolean new_chunk = true;
    HashMap<Integer, RtmpChunkStream> chunk_streams = new HashMap<>(); // streams are accessed by their chunk stream id
    /**
     * Running sum of get_message_complete_index across calls. Acknowledgements are checked only
     * when it is zero, and a negative sum closes the connection.
     */
    int pending_chunk_streams = 0;
    long total_received_size_ = 0;
    /**
     * The acknowledgement window; while it is 0 or unset, no acknowledgements are sent.
     */
    int acknowledgement_size_;
    long last_acknowledged_size_ = 0;
    StreamBuffer videoStream;
    StreamBuffer audioStream;
    RtmpChunkStream chunk_stream;
    int offset_ = 0;
    boolean wanted_to_reply_client;
    boolean shutdown_after_reply_;
    String app_;
    String stream_;

    RtmpConnection(ConnectionConfig config) throws IOException {
        super(config);
        app_ = config.app;
        stream_ = config.stream;
    }

    enum RtmpCommandResponse {
        UNKNOWN,
        CONNECT,
        CREATE_STREAM,
        PLAY
    }

    /**
     * Maps a reply's transaction id to a response only when state_ matches the command that used
     * that id. For example, 2.0 in CREATE_STREAM gives CREATE_STREAM, 2.0 in CONNECT gives
     * UNKNOWN, and 1.5 gives UNKNOWN in any state.
     */
    RtmpCommandResponse get_command_response(double transactionId)
    {
        RtmpCommandResponse response;
        // A fractional id is rejected here, before the (int) cast could truncate it into a valid
        // case.
        if(Math.floor(transactionId) != transactionId)
            response = RtmpCommandResponse.UNKNOWN;
        else
        {
            switch((int)transactionId)
            {
                case 1: //connect
                    response = (state_ == RtmpConnection.RTMP_CONNECTION_STATE.CONNECT) ? RtmpCommandResponse.CONNECT : RtmpCommandResponse.UNKNOWN;
                    break;
                case 2: //create stream
                    response = (state_ == RtmpConnection.RTMP_CONNECTION_STATE.CREATE_STREAM) ? RtmpCommandResponse.CREATE_STREAM : RtmpCommandResponse.UNKNOWN;
                    break;
                case -1: //play or seek
                    response = (state_ == RtmpConnection.RTMP_CONNECTION_STATE.PLAY) ? RtmpCommandResponse.PLAY : RtmpCommandResponse.UNKNOWN;
                    break;
                default:
                    response = RtmpCommandResponse.UNKNOWN;
            }
        }
        return response;
    }

    /**
     * Records a successful reply and sets reply_received_ for onRecv. A reply arriving in the
     * wrong state closes the connection, and ids other than 1, 2 and -1 are ignored. The id is
     * cast without an integer check, so 1.7 is handled as 1.
     */
    void success_command_response(double transactionId, double number)
    {
        Log.d(TAG, "success_command_response");
        switch((int)transactionId)
        {
            case 1: //connect
                if(state_ != RtmpConnection.RTMP_CONNECTION_STATE.CONNECT)
                    close();
                else
                {
                    clientid_ = number;
                    reply_received_ = true;
                }
                break;
            case 2: //create stream
                if(state_ != RtmpConnection.RTMP_CONNECTION_STATE.CREATE_STREAM)
                    close();
                else
                {
                    rtmp_streamid_ = number;
                    reply_received_ = true;
                }
                break;
            case -1: //play or seek
                // A play reply must name the stream created earlier; any other number closes the
                // connection.
                if(state_ != RtmpConnection.RTMP_CONNECTION_STATE.PLAY || number != rtmp_streamid_)
                    close();
                else
                {
                    reply_received_ = true;
                }
                break;
        }
    }


    /**
     * Builds C0+C1 as 1537 bytes. After the 9-byte header, 1528 filler bytes remain, which is
     * exactly 382 four-byte puts, so the loop ends at the limit.
     */
    void sendHandshakeC0C1() {
        Log.d(TAG, "sendHandshakeC0C1");
        try {
            final byte[] rtmp_timestamp = new byte[4];
            ByteBuffer handshakeC0C1 = ByteBuffer.allocate(1 + RTMP_HANDSHAKE_PACKET_SIZE);
            handshakeC0C1.put(RTMP_HANDSHAKE_HEADER);
            // Seconds since the epoch, with the low 32 bits stored little-endian as the seed for
            // the filler.
            long tsc = System.currentTimeMillis() / 1000;
            rtmp_timestamp[0] = (byte) tsc;
            rtmp_timestamp[1] = (byte) (tsc >> 8);
            rtmp_timestamp[2] = (byte) (tsc >> 16);
            rtmp_timestamp[3] = (byte) (tsc >> 24);
            // fill the rest of the packet with bytes derived from the timestamp
            int j = 0;
            // Each pass rewrites one of the four rolling bytes from two others, chosen by j, and
            // then appends all four.
            while (handshakeC0C1.position() < handshakeC0C1.limit()) {
                switch (j % 4) {
                    case 0:
                        rtmp_timestamp[0] = (byte) (rtmp_timestamp[1] + rtmp_timestamp[2]);
                        break;
                    case 1:
                        rtmp_timestamp[1] = (byte) (rtmp_timestamp[2] + rtmp_timestamp[3]);
                        break;
                    case 2:
                        rtmp_timestamp[2] = (byte) (rtmp_timestamp[0] + rtmp_timestamp[1]);
                        break;
                    case 3:
                        rtmp_timestamp[3] = (byte) (rtmp_timestamp[0] + rtmp_timestamp[2]);
                        break;
                }
                handshakeC0C1.put(rtmp_timestamp);
                j = (j + 1) % 4;
            }
            Send(handshakeC0C1.array());
        } catch (IOException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            // A failed send ends the connection; nothing retries the handshake.
            close();
        }
    }

    /**
     * Echoes the server's S1 back as C2 by skipping the S0 version byte at index 1. This takes the
     * backing array, so the buffer must be array-backed with its data starting at array index 0.
     */
    void sendHandshakeC2(ByteBuffer handshakeS0) {
        try {
            final int offset = 1;
            Send(handshakeS0.array(), offset, RTMP_HANDSHAKE_PACKET_SIZE);
        } catch (IOException ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    /**
     * Sends a Set Chunk Size message with a 12-byte type-0 header. Byte 0 selects chunk stream 2,
     * bytes 4–6 give length 4, byte 7 gives type 1, and the timestamp and message stream id stay
     * zero. The payload is the size, big-endian.
     */
    void sendSetChunkSize(int chunk_size) {
        Log.d(TAG, "sendSetChunkSize");
        try {
            byte[] rtmp_header_ = new byte[12];
            rtmp_header_[0] = RTMP_NETWORK_CHANNEL;
            rtmp_header_[6] = 4; // message length
            rtmp_header_[7] = RTMP_CHUNK_SIZE_TYPE;
            byte[] chunk_buffer = new byte[4];
            chunk_buffer[0] = (byte) (chunk_size >> 24);
            chunk_buffer[1] = (byte) (chunk_size >> 16);
            chunk_buffer[2] = (byte) (chunk_size >> 8);
            chunk_buffer[3] = (byte) (chunk_size);
            Append(rtmp_header_);
            Send(chunk_buffer);
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    /**
     * Encodes the connect command with transaction id 1, which get_command_response expects in the
     * CONNECT state. It is followed by an object carrying app, tcUrl and the client capabilities.
     * Any exception while encoding or sending closes the connection.
     */
    void sendConnect() {
        Log.d(TAG, "sendConnect");
        try {
            ByteBuffer connect_ = ByteBuffer.allocate(this.CONNECT_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(connect_, "connect");
            RtmpHelper.rtmp_write_number(connect_, 1d);
            RtmpHelper.rtmp_write_object_start(connect_);
            RtmpHelper.rtmp_write_field_name(connect_, "app");
            RtmpHelper.rtmp_write_string(connect_, app_);
            RtmpHelper.rtmp_write_field_name(connect_, "tcUrl");
            // Built from the host and port held by the base connection, plus the configured app.
            String tcUrl = "rtmp://" + host_ + ":" + port_ + "/" + app_;
            RtmpHelper.rtmp_write_string(connect_, tcUrl);
            RtmpHelper.rtmp_write_field_name(connect_, "flashVer");
            RtmpHelper.rtmp_write_string(connect_, "FMLE/3.0 (compatible; " + ConnectionManager.INSTANCE.getUserAgent() + ")");
            RtmpHelper.rtmp_write_field_name(connect_, "fpad");
            RtmpHelper.rtmp_write_bool(connect_, (byte) 0);
            RtmpHelper.rtmp_write_field_name(connect_, "capabilities");
            RtmpHelper.rtmp_write_number(connect_, 15d);
            RtmpHelper.rtmp_write_field_name(connect_, "audioCodecs");
            RtmpHelper.rtmp_write_number(connect_, 1028d);
            RtmpHelper.rtmp_write_field_name(connect_, "videoCodecs");
            RtmpHelper.rtmp_write_number(connect_, 128d);
            RtmpHelper.rtmp_write_field_name(connect_, "videoFunction");
            RtmpHelper.rtmp_write_number(connect_, 1d);
            RtmpHelper.rtmp_write_object_end(connect_);

            byte[] rtmp_header_ = new byte[12];
            rtmp_header_[0] = RTMP_SYSTEM_CHANNEL;
            rtmp_header_[7] = RTMP_INVOKE_TYPE;
            // Only two length bytes are written and byte 4 stays zero, so the payload must fit in
            // 16 bits; the 3072-byte buffer already keeps it below that.
            int packet_size = connect_.position() & 0xFFFF;
            rtmp_header_[5] = (byte) ((packet_size >> 8) & 0xFF);
            rtmp_header_[6] = (byte) (packet_size & 0xFF);
            Send(rtmp_header_);
            Send(connect_.array(), 0, connect_.position());
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    /**
     * Sends createStream with transaction id 2 and a null command object. Only byte 6 holds the
     * length, so the payload must stay under 256 bytes; the 128-byte buffer ensures this.
     */
    void sendCreateStream() {
        Log.d(TAG, "sendCreateStream");
        try {
            ByteBuffer buffer = ByteBuffer.allocate(128);
            RtmpHelper.rtmp_write_string(buffer, "createStream");
            RtmpHelper.rtmp_write_number(buffer, 2d);
            RtmpHelper.rtmp_write_null(buffer);
            byte[] rtmp_header_ = new byte[12];
            rtmp_header_[0] = RTMP_SYSTEM_CHANNEL;
            int packet_size = buffer.position();
            rtmp_header_[4] = 0; // message length
            rtmp_header_[5] = 0; // message length
            rtmp_header_[6] = (byte) packet_size; // message length
            rtmp_header_[7] = RTMP_INVOKE_TYPE; // message type
            Append(rtmp_header_);
            Send(buffer.array(), 0, buffer.position());
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    /**
     * Registers a message stream. Id 0 allocates the next free id, an unused id is taken as given
     * and raises last_message_stream_id_, and an id already registered returns null. Example: from
     * empty, 0 gives 1; 5 gives 5; 0 then gives 6; 5 again gives null.
     */
    RtmpMessageStream get_next_message_stream(int message_id)
    {
        RtmpMessageStream stream = null;
        int stream_id = message_id;

        if(stream_id == 0)
        {
            stream_id = ++last_message_stream_id_;
            stream = new RtmpMessageStream(this, stream_id);
            messageStreams_.put(stream_id, stream);
        } else if(messageStreams_.get( stream_id ) != null)
        {
            return null;
        } else{
            if(last_message_stream_id_ < stream_id) last_message_stream_id_ = stream_id;
            stream = new RtmpMessageStream(this, stream_id);
            messageStreams_.put(stream_id,stream);
        }

        return stream;
    }

    RtmpMessageStream get_message_stream(int message_id)
    {
        return messageStreams_.get(message_id);
    }

    /**
     * Sends play for the configured stream name on the message stream from the createStream reply.
     * If that stream was never registered in messageStreams_, the connection closes instead of
     * sending.
     */
    private void sendPlay() {
        Log.d(TAG, "sendPlay");
        try {
            ByteBuffer play_ = ByteBuffer.allocate(PLAY_COMMAND_MAX_SIZE);
            RtmpHelper.rtmp_write_string(play_, "play");
            RtmpHelper.rtmp_write_number(play_, 3d);// transaction id
            RtmpHelper.rtmp_write_null(play_);
            RtmpHelper.rtmp_write_string(play_, stream_);

            byte[] rtmp_header_ = new byte[12];
            RtmpMessageStream rms = get_message_stream( (int)rtmp_streamid_ );
            if( rms == null)
            {
                Log.e(TAG, "can't find stream_id="+ rtmp_streamid_);
                close();//Stream with that message id hasn't been created
            }
            else {
                // fmt 0 on chunk stream 8.
                rtmp_header_[0] = 8;
                int packet_size = play_.position();
                rtmp_header_[4] = 0; // packet size
                rtmp_header_[5] = (byte) ((packet_size >> 8) & 0xFF); // packet size high
                rtmp_header_[6] = (byte) (packet_size & 0xFF); // packet size low
                rtmp_header_[7] = RTMP_INVOKE_TYPE; // package type
                // Example: stream id 1 is written as 01 00 00 00, because RTMP stores this header
                // field little-endian, unlike the length.
                int stream_id = (int) rtmp_streamid_;
                // message stream id, little-endian
                rtmp_header_[8] = (byte) (stream_id & 0xFF);
                rtmp_header_[9] = (byte) ((stream_id >> 8) & 0xFF);
                rtmp_header_[10] = (byte) ((stream_id >> 16) & 0xFF);
                rtmp_header_[11] = (byte) ((stream_id >> 24) & 0xFF);
                Append(rtmp_header_);
                Send(play_.array(), 0, play_.position());
            }
        } catch (Exception ex) {
            Log.e(TAG, Log.getStackTraceString(ex));
            close();
        }
    }

    /**
     * Raises status_ so that a close from here on reports UNKNOWN_FAIL rather than CONN_FAIL, then
     * starts the handshake.
     */
    @Override
    void onConnect() {
        Log.d(TAG, "onConnect");
        status_ = SldpPlayer.STATUS.UNKNOWN_FAIL;
        notifyOnStateChange(SldpPlayer.CONNECTION_STATE.CONNECTED, SldpPlayer.STATUS.SUCCESS);
        sendHandshakeC0C1();
        state_ = RTMP_CONNECTION_STATE.C0C1;
    }

    /**
     * state_ becomes CLOSED before super.close and the notification run. Any nested or repeated
     * close call then does nothing, and listeners hear DISCONNECTED only once.
     */
    @Override
    synchronized void close()
    {
        if (state_ != RTMP_CONNECTION_STATE.CLOSED)
        {
            state_ = RTMP_CONNECTION_STATE.CLOSED;
            super.close();
            notifyOnStateChange(SldpPlayer.CONNECTION_STATE.DISCONNECTED, status_);
        }
    }

    @Override
    void onSend() {
        switch (state_) {
            case C2:
                sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);
                sendConnect();
                state_ = RTMP_CONNECTION_STATE.CONNECT;
                break;
        }
    }

    /**
     * Advances the state machine on each batch of received bytes. In C0C1, fewer than 3073 bytes
     * leaves the buffer untouched until more arrive. In the command states, the next command is
     * sent only when processChunks saw the matching reply in this call.
     */
    @Override
    void onRecv(ByteBuffer byteBuffer) {
        switch (state_) {
            case C0C1:
                // wait for S0 + S1 + S2
                if (byteBuffer.limit() >= 1 + 2 * RTMP_HANDSHAKE_PACKET_SIZE) {
                    if (byteBuffer.get(0) != RTMP_PROTOCOL_VERSION) {
                        Log.e(TAG, "Invalid protocol version: " + byteBuffer.get(0));
                        close();
                    } else {
                        sendHandshakeC2(byteBuffer);
                        // The whole buffer is marked consumed, so any bytes past S2 in the same
                        // read are dropped.
                        byteBuffer.position( byteBuffer.limit() );
                        state_ = RTMP_CONNECTION_STATE.C2;
                        // The chunk size must reach the server before connect so the connect
                        // message is framed under it.
                        sendSetChunkSize(RTMP_PUBLISH_CHUNK_SIZE);// sent before connect
                        sendConnect();
                        state_ = RTMP_CONNECTION_STATE.CONNECT;
                    }
                }
                break;
            case CONNECT:// got command response, time to create stream
                processChunks(byteBuffer);
                if (reply_received_) {
                    sendCreateStream();
                    state_ = RTMP_CONNECTION_STATE.CREATE_STREAM;

                }
                break;
            case CREATE_STREAM: // got command response, time to send play command
                processChunks(byteBuffer);
                if (reply_received_) {
                    // Listeners learn that setup is done before play is sent; PLAY is only
                    // signalled once the play reply arrives.
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.SETUP, SldpPlayer.STATUS.SUCCESS);
                    sendPlay();
                    state_ = RTMP_CONNECTION_STATE.PLAY;
                }
                break;
            case PLAY: // got command response, now we wait for frames
                processChunks(byteBuffer);
                if ( reply_received_)
                {
                    state_ = RTMP_CONNECTION_STATE.RECV_FRAMES;
                    notifyOnStateChange(SldpPlayer.CONNECTION_STATE.PLAY, SldpPlayer.STATUS.SUCCESS);
                }
                break;
            case RECV_FRAMES: // process chunks
                processChunks(byteBuffer);
                break;
            // Covers INITIAL, C2 and CLOSED; in CLOSED the close call does nothing.
            default:
                close();
        }
    }

    /**
     * Stores the size with no range check; it is used by the chunk streams for chunks that start
     * after this call.
     */
    void set_incoming_chunk_size(int incoming_chunk_size)
    {
        incoming_chunk_size_ = incoming_chunk_size;
    }

    int get_incoming_chunk_size()
    {
        return incoming_chunk_size_;
    }

    void set_acknowledgement_size(int acknowledgement_size)
    {
        acknowledgement_size_ = acknowledgement_size;
    }

    /**
     * Feeds the buffer chunk by chunk to the per-id RtmpChunkStream objects until bytes run out or
     * a stream needs more data. It then checks whether an acknowledgement is due. Any exception
     * closes the connection.
     */
    void processChunks(ByteBuffer buffer)
    {
        offset_ = 0;
        // Each reply moves the state on once: only a reply in this call counts.
        reply_received_ = false;
        try {
            while (buffer.remaining() > 0 ) {
                if( new_chunk == true)
                {
                    // basic header: chunk stream id in the low 6 bits, 0 and 1 mark the extended forms
                    int cs_id = (buffer.get(buffer.position() + 0) & 0x3f);
                    if (cs_id == 0) {
                        // Too few bytes for the extended header: new_chunk stays true, so the
                        // header is parsed again on the next call.
                        if( buffer.remaining() < 2) return;
                        cs_id = 64 + (buffer.get(buffer.position() + 1) & 0xff);
                    } else if (cs_id == 1) {
                        if( buffer.remaining() < 3) return;
                        cs_id = 64 + (buffer.get(buffer.position() + 1) & 0xff) + ((buffer.get(buffer.position() + 2) & 0xff) << 8);
                    }
                    if( cs_id < 2) { close(); return; }
                    // Chunk stream state persists across calls, so later chunks with compressed
                    // headers can reuse fields from earlier ones on the same id.
                    chunk_stream = chunk_streams.get(cs_id);
                    if (chunk_stream == null) {
                        chunk_stream = new RtmpChunkStream(this, cs_id);
                        chunk_streams.put(cs_id, chunk_stream);
                    }
                }
                // The result is a set of the RtmpChunkStream bit flags, and 0x10 for shut down
                // after reply.
                int complete_result = chunk_stream.processChunk(buffer);
                // AUTH_FAILED is checked before close so the DISCONNECTED notification carries
                // AUTH_FAIL.
                if ((complete_result & RtmpChunkStream.FAILED) != 0) { // processing failed
                    if( (complete_result & RtmpChunkStream.AUTH_FAILED) != 0 ) // authentication failed
                        status_ = SldpPlayer.STATUS.AUTH_FAIL;
                    close();
                    return;
                }
                if((complete_result & RtmpChunkStream.REPLY_WANTED) != 0 ) // acknowledgement wanted
                    wanted_to_reply_client = true;
                if((complete_result & 0x10) != 0) // reply, then shut down
                {
                    shutdown_after_reply_ = true;
                    wanted_to_reply_client = true;
                }
                if((complete_result & RtmpChunkStream.CHUNK_END) != 0) // next byte starts a new chunk
                        new_chunk = true;
                else
                    new_chunk = false;

                // Returns before the position is forced to the limit and before the
                // acknowledgement check, leaving the unread bytes where processChunk stopped.
                if((complete_result & RtmpChunkStream.NEED_MORE_DATA) != 0) // need more data
                    return;

                pending_chunk_streams += chunk_stream.get_message_complete_index();
            }
            // Every byte is treated as consumed once the loop finishes.
            buffer.position( buffer.limit() );
            if (pending_chunk_streams <= 0) {
                if (pending_chunk_streams < 0) {
                    close(); return;}
                if ( acknowledgement_size_ > 0)
                {
                    // Near the 32-bit limit of the field, the count restarts from the last acknowledgement.
                    if( total_received_size_ >= 0xF0000000L)
                    {
                        total_received_size_ -= last_acknowledged_size_;
                        last_acknowledged_size_ = 0;
                    }
                    long received_but_not_acknowledged = total_received_size_ - last_acknowledged_size_;
                    // Example: with a window of 2500000, a total of 2600000 and a last
                    // acknowledgement of 0, an acknowledgement of 2600000 is sent and becomes the
                    // new baseline.
                    if( received_but_not_acknowledged >= acknowledgement_size_ )
                    {
                        // The int cast keeps the low 32 bits, which the big-endian split in
                        // sendAcknowledgement writes unchanged.
                        if( !sendAcknowledgement( (int) total_received_size_ ))
                        {
                            close();
                            return;
                        } else {
                            last_acknowledged_size_ = total_received_size_;
                            wanted_to_reply_client = true;
                        }
                    }
                }
            }
        }catch (Exception e)
        {
            Log.e(TAG, Log.getStackTraceString(e));
            close();
        }
    }

    /**
     * Sends an Acknowledgement (type 3) on chunk stream 2 with a 4-byte big-endian byte count. A
     * send failure is returned as false instead of closing, so the caller decides how to end the
     * connection.
     */
    boolean sendAcknowledgement( int acknowledgement )
    {
        Log.d(TAG, "sendAcknowledgement");
        boolean success = true;
        byte[] rtmp_header = new byte[12];
        rtmp_header[0] = RTMP_NETWORK_CHANNEL;
        rtmp_header[6] = 4; // message length
        rtmp_header[7] = 3; // acknowledgement message type
        byte[] chunk_buffer = new byte[4];
        chunk_buffer[0] = (byte)(acknowledgement >> 24);
        chunk_buffer[1] = (byte)(acknowledgement >> 16);
        chunk_buffer[2] = (byte)(acknowledgement >> 8);
        chunk_buffer[3] = (byte)(acknowledgement);
        try {
            Append(rtmp_header);
            Send(chunk_buffer);
        }catch (Exception ex)
        {
            Log.e(TAG, Log.getStackTraceString(ex));
            success = false;
        }
        return success;
    }

    @Override
    StreamBuffer getStreamByStreamId(int streamId) {
        Log.d(TAG, String.format("getStreamByStreamId %d %d", connectionId_, streamId));
        if (videoStream != null && videoStream.getStreamId() == streamId) {
            return videoStream;
        }
        if (audioStream != null && audioStream.getStreamId() == streamId) {
            return audioStream;
        }
        return null;
    }

    @Override
    Collection<StreamBuffer> getStreamInfo() {
        Collection<StreamBuffer> streams_ = new ArrayList<>();
        if (videoStream != null) {
            streams_.add(videoStream);
        }
        if (audioStream != null) {
            streams_.add(audioStream);
        }
        return streams_;
    }

    /**
     * Hands the metadata to the shared ConnectionManager tagged with this connection's id, so it
     * can tell which connection it came from.
     */
    void onRtmpMeta(JSONObject metadata) {
        ConnectionManager.INSTANCE.onRtmpMeta(connectionId_, metadata);
    }

}
