/*
 * Runs one client socket on its own thread. start() launches run(), which connects with a 10 s
 * timeout and, when secure, does the TLS handshake and checks the host name. It then calls
 * onConnect and loops, reading into a growing buffer that onRecv consumes. Append queues bytes
 * under the object's lock and Send writes the queue out; after each callback the loop calls onSend
 * if anything was sent. close() can come from any thread and ends the loop.
 */
package com.dorsara.libsldp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

/**
 * One client connection on its own thread: it connects (TLS when the config asks), calls
 * onConnect, then reads into one receive buffer and hands it to onRecv. Bytes that onRecv leaves
 * after position() are kept for the next call. Output is queued by Append and written by Send.
 */
abstract class BaseConnection implements Runnable {
    private static final String TAG = "BaseConnection";
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int RECEIVE_BUFFER_SIZE = 64 * 1024;

    /**
     * What SldpPlayer asks to play; RTMP and Icecast play on connect, so nothing reads it.
     */
    static class PlayRequest {
        /**
         * The arguments are not kept.
         */
        PlayRequest(int streamId, int offsetMs, int durationMs) {
        }
    }

    final String host_;
    final int port_;
    /**
     * Set by ConnectionManager before start(); it names the thread and keys every notification.
     */
    int connectionId_;
    /**
     * Sent along with each state change.
     */
    final JSONObject mInfo = new JSONObject();

    private final Socket mSocket;
    private final boolean mSecure;
    /**
     * Bytes queued by Append until the next Send writes them.
     */
    private final ByteArrayOutputStream mPending = new ByteArrayOutputStream();
    private OutputStream mOutput;
    /**
     * Set by each flush and read back by afterCallback under the same lock.
     */
    private boolean mSent;
    /**
     * Volatile because close() runs on other threads while run() reads the flag.
     */
    private volatile boolean mClosed;

    BaseConnection(ConnectionConfig config) throws IOException {
        host_ = config.host;
        port_ = config.port;
        mSecure = config.secure;
        // The socket is made here but connected in run(); with an SSL socket, the handshake can
        // follow the connect.
        mSocket = mSecure ? SSLSocketFactory.getDefault().createSocket() : new Socket();
    }

    void start() {
        new Thread(this, TAG + "-" + connectionId_).start();
    }

    abstract void onConnect();

    abstract void onRecv(ByteBuffer byteBuffer);

    abstract StreamBuffer getStreamByStreamId(int streamId);

    abstract Collection<StreamBuffer> getStreamInfo();

    /**
     * Called by the I/O loop after the output of a callback was written.
     */
    void onSend() {
    }

    /**
     * RTMP and Icecast play on connect and take no play requests.
     */
    void playStreams(Vector<PlayRequest> requests) {
    }

    @Override
    public void run() {
        try {
            mSocket.connect(new InetSocketAddress(host_, port_), CONNECT_TIMEOUT_MS);
            if (mSecure) {
                ((SSLSocket) mSocket).startHandshake();
                // The handshake checks the certificate chain but not the host name, so the default
                // HTTPS verifier checks the name against the session.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host_, ((SSLSocket) mSocket).getSession())) {
                    throw new SSLHandshakeException("the certificate does not name " + host_);
                }
            }
            mOutput = mSocket.getOutputStream();
            InputStream input = mSocket.getInputStream();
            onConnect();
            afterCallback();
            ByteBuffer buffer = ByteBuffer.allocate(RECEIVE_BUFFER_SIZE);
            while (!mClosed) {
                // A full buffer, such as a message longer than 64 KiB that onRecv left unconsumed,
                // is doubled to 128 KiB with its bytes copied over.
                if (!buffer.hasRemaining()) {
                    ByteBuffer larger = ByteBuffer.allocate(buffer.capacity() * 2);
                    buffer.flip();
                    buffer = larger.put(buffer);
                }
                // Reads straight into the backing array, after the bytes kept from the last call.
                int read = input.read(buffer.array(), buffer.position(), buffer.remaining());
                if (read < 0) {
                    break;
                }
                buffer.position(buffer.position() + read);
                // Flip switches to read mode for onRecv; compact then moves what onRecv left to
                // the front and returns to write mode.
                buffer.flip();
                onRecv(buffer);
                buffer.compact();
                afterCallback();
            }
        } catch (IOException | RuntimeException e) {
            // After close() the socket error is expected, so it is not logged.
            if (!mClosed) {
                Log.e(TAG, "connection " + connectionId_ + ": " + e);
            }
        }
        close();
    }

    private void afterCallback() {
        boolean sent;
        synchronized (this) {
            // Read and cleared under the lock, so a Send from another thread between the two steps
            // is not lost.
            sent = mSent;
            mSent = false;
        }
        if (sent && !mClosed) {
            onSend();
        }
    }

    synchronized void Append(String data) throws IOException {
        Append(data.getBytes(StandardCharsets.UTF_8));
    }

    synchronized void Append(byte[] data) throws IOException {
        mPending.write(data);
    }

    synchronized void Send(String data) throws IOException {
        Append(data);
        flush();
    }

    synchronized void Send(byte[] data) throws IOException {
        Append(data);
        flush();
    }

    synchronized void Send(byte[] data, int offset, int length) throws IOException {
        mPending.write(data, offset, length);
        flush();
    }

    private void flush() throws IOException {
        // Before run() has connected, Send throws and the queued bytes stay in mPending.
        if (mOutput == null) {
            throw new IOException("not connected");
        }
        mPending.writeTo(mOutput);
        mOutput.flush();
        // Reset only after a successful write; if writeTo throws, the bytes stay queued.
        mPending.reset();
        mSent = true;
    }

    void notifyOnStateChange(SldpPlayer.CONNECTION_STATE state, SldpPlayer.STATUS status) {
        ConnectionManager.INSTANCE.notifyOnStateChange(connectionId_, state, status, mInfo);
    }

    void onStreamInfoReceived() {
        StreamListener listener = ConnectionManager.INSTANCE.getStreamListener(connectionId_);
        if (listener != null) {
            listener.onStreamInfoReceived(connectionId_);
        }
    }

    void close() {
        mClosed = true;
        try {
            mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "close: " + e);
        }
    }
}
