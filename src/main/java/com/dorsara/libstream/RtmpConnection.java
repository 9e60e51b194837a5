package com.dorsara.libstream;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Publishes the StreamBuffer's frames to an RTMP server: handshake, connect (answering an adobe or
 * llnw auth challenge when credentials are given), createStream and publish, then metadata,
 * sequence headers and frames. A reader thread answers the server's pings and window size.
 */
class RtmpConnection extends Connection {
    private static final String TAG = "RtmpPublisher";
    private static final int HANDSHAKE_SIZE = 1536;
    static final int CHUNK_SIZE = 4096;
    private static final int TIMEOUT_MS = 10000;
    private static final int COMMAND_CHUNK_STREAM = 3;

    private final int id;
    private final Streamer owner;
    private final ConnectionConfig config;
    private final ChunkHeaderEncoder audioHeader = new ChunkHeaderEncoder((byte) 8);
    private final ChunkHeaderEncoder videoHeader = new ChunkHeaderEncoder((byte) 9);
    private final ChunkHeaderEncoder dataHeader = new ChunkHeaderEncoder((byte) 18);

    private Thread thread;
    private volatile Socket socket;
    private volatile Reader reader;
    private OutputStream out;
    private volatile boolean released;
    private boolean responseSent;
    private int streamId;
    private long bytesSent;
    private long audioFrames;
    private long videoFrames;

    RtmpConnection(int id, Streamer owner, ConnectionConfig config) {
        this.id = id;
        this.owner = owner;
        this.config = config;
    }

    void start() {
        thread = new Thread(TAG + "-" + id) {
            @Override
            public void run() {
                RtmpConnection.this.run();
            }
        };
        thread.start();
    }

    private void run() {
        owner.onStateChanged(id, Streamer.CONNECTION_STATE.INITIALIZED, Streamer.STATUS.SUCCESS);
        Streamer.STATUS status = Streamer.STATUS.CONN_FAIL;
        Uri uri = Uri.parse(config.uri);
        String path = uri.getPath() != null ? uri.getPath().replaceFirst("^/+", "") : "";
        int slash = path.lastIndexOf('/');
        String app = slash >= 0 ? path.substring(0, slash) : path;
        String stream = (slash >= 0 ? path.substring(slash + 1) : "") + (uri.getQuery() != null ? "?" + uri.getQuery() : "");
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : 1935;
        try {
            String authQuery = "";
            while (true) {
                open(host, port);
                if (authQuery.isEmpty()) {
                    owner.onStateChanged(id, Streamer.CONNECTION_STATE.CONNECTED, Streamer.STATUS.SUCCESS);
                }
                status = Streamer.STATUS.UNKNOWN_FAIL;
                String tcUrl = "rtmp://" + host + ":" + port + "/" + app + authQuery;
                sendCommand(0, "connect", 1, object("app", app + authQuery, "type", "nonprivate",
                        "flashVer", "FMLE/3.0 (compatible; " + owner.mUserAgent + ")", "tcUrl", tcUrl));
                Map<String, Object> reply = awaitReply(1);
                if ("_result".equals(reply.get("name"))) {
                    break;
                }
                authQuery = nextAuthQuery(app, String.valueOf(reply.get("description")));
                if (authQuery == null) {
                    status = Streamer.STATUS.AUTH_FAIL;
                    throw new IOException("connect rejected: " + reply.get("description"));
                }
                closeSocket();
            }
            sendCommand(0, "releaseStream", 2, null, stream);
            sendCommand(0, "FCPublish", 3, null, stream);
            sendCommand(0, "createStream", 4, null);
            Map<String, Object> created = awaitReply(4);
            if (!"_result".equals(created.get("name")) || !(created.get("value") instanceof Double)) {
                throw new IOException("createStream failed");
            }
            streamId = ((Double) created.get("value")).intValue();
            owner.onStateChanged(id, Streamer.CONNECTION_STATE.SETUP, Streamer.STATUS.SUCCESS);
            sendCommand(streamId, "publish", 5, null, stream, "live");
            Map<String, Object> published = awaitReply(-1);
            if (!"NetStream.Publish.Start".equals(published.get("code"))) {
                throw new IOException("publish failed: " + published.get("code"));
            }
            owner.onStateChanged(id, Streamer.CONNECTION_STATE.RECORD, Streamer.STATUS.SUCCESS);
            publishFrames();
            status = Streamer.STATUS.SUCCESS;
        } catch (IOException e) {
            Log.e(TAG, "connection " + id + ": " + e);
        } catch (InterruptedException e) {
            status = Streamer.STATUS.SUCCESS;
        }
        closeSocket();
        owner.onStateChanged(id, Streamer.CONNECTION_STATE.DISCONNECTED, released ? Streamer.STATUS.SUCCESS : status);
    }

    private void open(String host, int port) throws IOException {
        Socket s = new Socket();
        socket = s;
        if (released) {
            throw new IOException("released");
        }
        s.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
        s.setSoTimeout(0);
        out = s.getOutputStream();
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] c1 = new byte[1 + HANDSHAKE_SIZE];
        c1[0] = 3;
        byte[] random = new byte[HANDSHAKE_SIZE - 8];
        new SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, c1, 9, random.length);
        write(c1, 0, c1.length);
        byte[] s0s1 = new byte[1 + HANDSHAKE_SIZE];
        in.readFully(s0s1);
        write(s0s1, 1, HANDSHAKE_SIZE); // C2 echoes S1
        in.readFully(new byte[HANDSHAKE_SIZE]); // S2
        byte[] chunkSize = new byte[16];
        chunkSize[0] = 2;
        chunkSize[6] = 4;
        chunkSize[7] = 1;
        BinaryWriter.putInt32(chunkSize, 12, CHUNK_SIZE);
        write(chunkSize, 0, chunkSize.length);
        reader = new Reader(in);
        reader.start();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.e(TAG, "close: " + e);
            }
        }
    }

    /**
     * The next reply to the transaction (-1: an onStatus); a closed socket or a silent server is
     * an IOException.
     */
    private Map<String, Object> awaitReply(int transaction) throws IOException, InterruptedException {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (true) {
            Map<String, Object> reply = reader.replies.poll(Math.max(end - System.currentTimeMillis(), 1), TimeUnit.MILLISECONDS);
            if (reply == null || reply.containsKey("closed")) {
                throw new IOException(reply == null ? "no reply to " + transaction : "connection closed");
            }
            boolean status = "onStatus".equals(reply.get("name"));
            if (transaction == -1 ? status : !status && Double.valueOf(transaction).equals(reply.get("transaction"))) {
                return reply;
            }
        }
    }

    /**
     * The query that answers the server's rejection of connect, or null when it can't be
     * answered.
     */
    private String nextAuthQuery(String app, String description) {
        String user = config.username;
        String password = config.password;
        if (user == null || password == null || config.auth == Streamer.AUTH.PERISCOPE || responseSent
                || description.contains("reason=authfailed") || description.contains("reason=nosuchuser")) {
            return null;
        }
        String authmod = config.auth == Streamer.AUTH.LLNW ? "llnw" : "adobe";
        if (description.contains("reason=needauth")) {
            String challenge = description.substring(description.indexOf('?') + 1).trim();
            String cnonce = String.format(Locale.ENGLISH, "%08x", new SecureRandom().nextInt());
            responseSent = true;
            if (authmod.equals("llnw")) {
                String nonce = challengeParameter(challenge, "nonce");
                return "?authmod=llnw&user=" + user + "&nonce=" + nonce + "&cnonce=" + cnonce + "&nc=00000001&response="
                        + llnwResponse(user, password, app, nonce, cnonce);
            }
            String opaque = challengeParameter(challenge, "opaque");
            return "?authmod=adobe&user=" + user + "&challenge=" + cnonce + "&response="
                    + adobeResponse(user, password, challengeParameter(challenge, "salt"),
                    challengeParameter(challenge, "challenge"), opaque, cnonce)
                    + (opaque != null ? "&opaque=" + opaque : "");
        }
        return description.contains("authmod=" + authmod) ? "?authmod=" + authmod + "&user=" + user : null;
    }

    /** A parameter of the challenge exactly as the server wrote it (base64 keeps its '+'), or null. */
    private static String challengeParameter(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    static String adobeResponse(String user, String password, String salt, String challenge, String opaque, String cnonce) {
        String hash1 = Base64.encodeToString(md5(user + salt + password), Base64.NO_WRAP);
        return Base64.encodeToString(md5(hash1 + (opaque != null ? opaque : challenge) + cnonce), Base64.NO_WRAP);
    }

    static String llnwResponse(String user, String password, String app, String nonce, String cnonce) {
        String ha1 = hex(md5(user + ":live:" + password));
        String ha2 = hex(md5("publish:/" + app + (app.contains("/") ? "" : "/_definst_")));
        return hex(md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2));
    }

    private static byte[] md5(String text) {
        try {
            return MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format(Locale.ENGLISH, "%02x", b));
        }
        return hex.toString();
    }

    private void publishFrames() throws IOException, InterruptedException {
        StreamBuffer buffer = owner.getStreamBuffer();
        boolean audio = config.mode != Streamer.MODE.VIDEO_ONLY;
        boolean video = config.mode != Streamer.MODE.AUDIO_ONLY;
        sendMetadata(audio, video);
        boolean audioHeaderSent = audio && sendAudioHeader(buffer.getAudioConfig());
        boolean videoHeaderSent = video && sendVideoHeader(buffer.getVideoConfig());
        long firstTimestamp = -1;
        long index = 0;
        while (!released) {
            Frame frame = buffer.getFrame(index);
            if (frame == null) {
                if (!reader.isAlive()) {
                    throw new IOException("connection closed");
                }
                Thread.sleep(10);
                continue;
            }
            index = frame.getIndex() + 1;
            boolean isAudio = frame.getType() == Frame.FrameType.AUDIO;
            if (isAudio ? !audio : !video) {
                continue;
            }
            if (isAudio && !audioHeaderSent) {
                audioHeaderSent = sendAudioHeader(buffer.getAudioConfig());
            } else if (!isAudio && !videoHeaderSent) {
                videoHeaderSent = frame.isKeyFrame() && sendVideoHeader(buffer.getVideoConfig());
            }
            if (!(isAudio ? audioHeaderSent : videoHeaderSent)) {
                continue;
            }
            if (firstTimestamp < 0) {
                firstTimestamp = frame.getTimestamp();
            }
            long timestamp = (frame.getTimestamp() - firstTimestamp) / 1000;
            if (timestamp < 0) {
                continue;
            }
            if (isAudio) {
                sendMedia(audioHeader, (int) timestamp, ByteUtils.concat(new byte[] {(byte) 0xAF, 1}, frame.getData()));
                audioFrames++;
            } else {
                sendMedia(videoHeader, (int) timestamp, ByteUtils.concat(
                        new byte[] {(byte) (frame.isKeyFrame() ? 0x17 : 0x27), 1, 0, 0, 0}, toLengthPrefixed(frame.getData())));
                videoFrames++;
            }
        }
    }

    private void sendMetadata(boolean audio, boolean video) throws IOException {
        Map<String, Object> metadata = new LinkedHashMap<>();
        if (video) {
            metadata.put("width", (double) owner.mWidth);
            metadata.put("height", (double) owner.mHeight);
            metadata.put("framerate", (double) owner.mFrameRate);
            metadata.put("videodatarate", owner.mVideoBitRate / 1000.0);
            metadata.put("videocodecid", 7.0);
        }
        if (audio) {
            metadata.put("audiosamplerate", (double) owner.mSampleRate);
            metadata.put("audiochannels", (double) owner.mChannelCount);
            metadata.put("audiodatarate", owner.mAudioBitRate / 1000.0);
            metadata.put("audiocodecid", 10.0);
        }
        ByteArrayOutputStream amf = new ByteArrayOutputStream();
        writeValue(amf, "@setDataFrame");
        writeValue(amf, "onMetaData");
        amf.write(8); // ECMA array
        amf.write(new byte[] {0, 0, 0, (byte) metadata.size()}, 0, 4);
        writeProperties(amf, metadata);
        sendMedia(dataHeader, 0, amf.toByteArray());
    }

    private boolean sendAudioHeader(StreamBuffer.AacConfig config) throws IOException {
        if (config == null) {
            return false;
        }
        sendMedia(audioHeader, 0, ByteUtils.concat(new byte[] {(byte) 0xAF, 0}, config.audioSpecificConfig));
        return true;
    }

    private boolean sendVideoHeader(StreamBuffer.CodecConfig config) throws IOException {
        if (config == null || config.sps.length < 4) {
            return false;
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {0x17, 0, 0, 0, 0, 1, config.sps[1], config.sps[2], config.sps[3], (byte) 0xFF, (byte) 0xE1}, 0, 11);
        record.write(config.sps.length >> 8);
        record.write(config.sps.length);
        record.write(config.sps, 0, config.sps.length);
        record.write(1);
        record.write(config.pps.length >> 8);
        record.write(config.pps.length);
        record.write(config.pps, 0, config.pps.length);
        sendMedia(videoHeader, 0, record.toByteArray());
        return true;
    }

    /**
     * Annex B NAL units (after start codes) as NAL units with 4-byte lengths.
     */
    static byte[] toLengthPrefixed(byte[] annexB) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int start = -1;
        int i = 0;
        while (i <= annexB.length) {
            boolean startCode = i + 3 <= annexB.length && annexB[i] == 0 && annexB[i + 1] == 0 && annexB[i + 2] == 1;
            if (startCode || i == annexB.length) {
                if (start >= 0) {
                    int end = i;
                    while (startCode && end > start && annexB[end - 1] == 0) {
                        end--;
                    }
                    byte[] length = new byte[4];
                    BinaryWriter.putInt32(length, 0, end - start);
                    out.write(length, 0, 4);
                    out.write(annexB, start, end - start);
                }
                if (i == annexB.length) {
                    break;
                }
                start = i + 3;
                i += 3;
            } else {
                i++;
            }
        }
        return start < 0 ? annexB : out.toByteArray();
    }

    private void sendMedia(ChunkHeaderEncoder encoder, int timestamp, byte[] payload) throws IOException {
        byte[] header = new byte[16];
        encoder.setMessageStreamId(streamId);
        int headerSize = encoder.encodeHeader(header, payload.length, timestamp);
        sendChunks(header, headerSize, payload);
    }

    /**
     * The message after its first header, in chunks of CHUNK_SIZE with one-byte headers between.
     */
    private void sendChunks(byte[] header, int headerSize, byte[] payload) throws IOException {
        byte[] chunks = chunks(header, headerSize, payload);
        write(chunks, 0, chunks.length);
    }

    static byte[] chunks(byte[] header, int headerSize, byte[] payload) {
        ByteArrayOutputStream chunks = new ByteArrayOutputStream(payload.length + headerSize + 16);
        chunks.write(header, 0, headerSize);
        for (int offset = 0; offset < payload.length; offset += CHUNK_SIZE) {
            if (offset > 0) {
                chunks.write(0xC0 | (header[0] & 0x3F));
            }
            chunks.write(payload, offset, Math.min(CHUNK_SIZE, payload.length - offset));
        }
        return chunks.toByteArray();
    }

    private synchronized void write(byte[] bytes, int offset, int length) throws IOException {
        out.write(bytes, offset, length);
        out.flush();
        bytesSent += length;
    }

    private void sendCommand(int messageStreamId, String name, int transaction, Map<String, Object> object, Object... args)
            throws IOException {
        ByteArrayOutputStream amf = new ByteArrayOutputStream();
        writeValue(amf, name);
        writeValue(amf, (double) transaction);
        writeValue(amf, object);
        for (Object arg : args) {
            writeValue(amf, arg);
        }
        sendMessage(COMMAND_CHUNK_STREAM, 20, messageStreamId, amf.toByteArray());
    }

    private void sendMessage(int chunkStream, int type, int messageStreamId, byte[] payload) throws IOException {
        byte[] header = new byte[12];
        header[0] = (byte) chunkStream;
        BinaryWriter.putInt24(header, 4, payload.length);
        header[7] = (byte) type;
        BinaryWriter.putInt32Le(header, 8, messageStreamId);
        sendChunks(header, 12, payload);
    }

    private static Map<String, Object> object(Object... properties) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            object.put((String) properties[i], properties[i + 1]);
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(ByteArrayOutputStream amf, Object value) {
        if (value instanceof Double) {
            amf.write(0);
            long bits = Double.doubleToLongBits((Double) value);
            for (int shift = 56; shift >= 0; shift -= 8) {
                amf.write((int) (bits >> shift));
            }
        } else if (value instanceof Boolean) {
            amf.write(1);
            amf.write((Boolean) value ? 1 : 0);
        } else if (value instanceof String) {
            amf.write(2);
            writeName(amf, (String) value);
        } else if (value instanceof Map) {
            amf.write(3);
            writeProperties(amf, (Map<String, Object>) value);
        } else {
            amf.write(5);
        }
    }

    private static void writeName(ByteArrayOutputStream amf, String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
        amf.write(bytes.length >> 8);
        amf.write(bytes.length);
        amf.write(bytes, 0, bytes.length);
    }

    private static void writeProperties(ByteArrayOutputStream amf, Map<String, Object> properties) {
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            writeName(amf, property.getKey());
            writeValue(amf, property.getValue());
        }
        amf.write(new byte[] {0, 0, 9}, 0, 3);
    }

    /**
     * Reads the server's chunks: sets the chunk size, acknowledges the window, answers pings and
     * queues command replies (name, transaction, value, and code, level and description of an
     * info object).
     */
    private class Reader extends Thread {
        private final DataInputStream in;
        private final BlockingQueue<Map<String, Object>> replies = new LinkedBlockingQueue<>();
        private final Map<Integer, int[]> headers = new HashMap<>(); // length, type, stream id
        private final Map<Integer, ByteArrayOutputStream> messages = new HashMap<>();
        private int chunkSize = 128;
        private int window;
        private long received;
        private long acknowledged;

        Reader(DataInputStream in) {
            super(TAG + "-reader-" + id);
            this.in = in;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    readChunk();
                }
            } catch (IOException | RuntimeException e) {
                Log.d(TAG, "reader " + id + " ends: " + e);
                replies.add(object("closed", true));
            }
        }

        private int read(int bytes) throws IOException {
            int value = 0;
            for (int i = 0; i < bytes; i++) {
                value = (value << 8) | in.readUnsignedByte();
            }
            received += bytes;
            return value;
        }

        private void readChunk() throws IOException {
            int first = read(1);
            int fmt = first >> 6;
            int cs = first & 0x3F;
            cs = cs == 0 ? 64 + read(1) : cs == 1 ? 64 + read(1) + (read(1) << 8) : cs;
            int[] header = headers.get(cs);
            if (header == null) {
                header = new int[2];
                headers.put(cs, header);
            }
            int timestamp = fmt < 3 ? read(3) : 0;
            if (fmt < 2) {
                header[0] = read(3);
                header[1] = read(1);
            }
            if (fmt == 0) {
                read(4); // message stream id
            }
            if (timestamp == 0xFFFFFF) {
                read(4);
            }
            ByteArrayOutputStream message = messages.get(cs);
            if (message == null) {
                message = new ByteArrayOutputStream();
                messages.put(cs, message);
            }
            byte[] data = new byte[Math.min(chunkSize, header[0] - message.size())];
            in.readFully(data);
            received += data.length;
            message.write(data, 0, data.length);
            if (message.size() >= header[0]) {
                messages.remove(cs);
                onMessage(header[1], message.toByteArray());
            }
            if (window > 0 && received - acknowledged >= window) {
                acknowledged = received;
                byte[] ack = new byte[4];
                BinaryWriter.putInt32(ack, 0, (int) received);
                sendMessage(2, 3, 0, ack);
            }
        }

        @SuppressWarnings("unchecked")
        private void onMessage(int type, byte[] message) throws IOException {
            switch (type) {
                case 1:
                    chunkSize = readInt(message, 0) & 0x7FFFFFFF;
                    break;
                case 4:
                    if (message.length >= 6 && message[1] == 6) {
                        byte[] pong = message.clone();
                        pong[1] = 7;
                        sendMessage(2, 4, 0, pong);
                    }
                    break;
                case 5:
                    window = readInt(message, 0);
                    break;
                case 20:
                    int[] offset = {0};
                    List<Object> values = new ArrayList<>();
                    while (offset[0] < message.length) {
                        values.add(readValue(message, offset));
                    }
                    Map<String, Object> reply = new HashMap<>();
                    reply.put("name", values.get(0));
                    reply.put("transaction", values.size() > 1 ? values.get(1) : null);
                    // The value after the command object, or the command object itself.
                    Object value = values.size() > 3 ? values.get(3) : values.size() > 2 ? values.get(2) : null;
                    reply.put("value", value);
                    if (value instanceof Map) {
                        reply.putAll((Map<String, Object>) value);
                    }
                    Log.d(TAG, "reply " + reply);
                    replies.add(reply);
                    break;
                default:
                    break;
            }
        }
    }

    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) | ((bytes[offset + 1] & 0xFF) << 16) | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    private static String readName(byte[] bytes, int[] offset) {
        int length = ((bytes[offset[0]] & 0xFF) << 8) | (bytes[offset[0] + 1] & 0xFF);
        String name = new String(bytes, offset[0] + 2, length, StandardCharsets.UTF_8);
        offset[0] += 2 + length;
        return name;
    }

    /**
     * One AMF0 value at offset[0], which moves past it: numbers, booleans, strings, objects and
     * ECMA arrays (as maps), null and undefined.
     */
    private static Object readValue(byte[] bytes, int[] offset) {
        int type = bytes[offset[0]++];
        switch (type) {
            case 0:
                long bits = 0;
                for (int i = 0; i < 8; i++) {
                    bits = (bits << 8) | (bytes[offset[0]++] & 0xFF);
                }
                return Double.longBitsToDouble(bits);
            case 1:
                return bytes[offset[0]++] != 0;
            case 2:
                return readName(bytes, offset);
            case 8:
                offset[0] += 4;
                // fall through: the properties follow as in an object
            case 3:
                Map<String, Object> object = new HashMap<>();
                String name;
                while (!(name = readName(bytes, offset)).isEmpty() || bytes[offset[0]] != 9) {
                    object.put(name, readValue(bytes, offset));
                }
                offset[0]++;
                return object;
            case 5:
            case 6:
                return null;
            default:
                throw new IllegalArgumentException("AMF0 type " + type);
        }
    }

    @Override
    void release() {
        released = true;
        closeSocket();
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    long getBytesSent() {
        return bytesSent;
    }

    @Override
    long getAudioErrors() {
        return 0;
    }

    @Override
    long getAudioFrames() {
        return audioFrames;
    }

    @Override
    long getVideoErrors() {
        return 0;
    }

    @Override
    long getVideoFrames() {
        return videoFrames;
    }

    @Override
    long getFramesDropped() {
        return 0;
    }
}
