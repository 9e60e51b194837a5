/*
 * Keeps a table of live connections keyed by id, each stored with the stream and player listeners
 * given at creation. createConnection turns a URI into a ConnectionConfig, builds the matching
 * connection, registers it and starts its thread. The connection reports back through
 * notifyOnStateChange, onRtmpMeta and onIcyMeta, which post to the player listener's Handler.
 * Lookups on an unknown or released id return empty results instead of throwing. The map is
 * concurrent because connection threads read it while callers add and remove entries.
 */
package com.dorsara.libsldp;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Makes the connections for stream URIs and routes their news to the stream and player
 * listeners: RTMP for rtmp URIs, Icecast for http and https. Other schemes are refused.
 */
enum ConnectionManager {
    INSTANCE;

    private static final String TAG = "ConnectionManager";

    private static class Entry {
        final BaseConnection connection;
        final StreamListener streamListener;
        final SldpPlayer.PlayerListener playerListener;

        Entry(BaseConnection connection, StreamListener streamListener, SldpPlayer.PlayerListener playerListener) {
            this.connection = connection;
            this.streamListener = streamListener;
            this.playerListener = playerListener;
        }
    }

    private final Map<Integer, Entry> mConnections = new ConcurrentHashMap<>();
    /**
     * Ids start at 1, so -1 never names a connection.
     */
    private final AtomicInteger mNextId = new AtomicInteger();

    /**
     * The new connection's id, or -1 when the URI is refused or no socket can be made.
     */
    int createConnection(StreamConfig streamConfig, StreamListener streamListener, SldpPlayer.PlayerListener playerListener) {
        SldpPlayer.SCHEME scheme = SldpPlayer.findScheme(streamConfig.uri);
        if (scheme != SldpPlayer.SCHEME.RTMP && scheme != SldpPlayer.SCHEME.ICECAST) {
            Log.e(TAG, "unsupported uri " + streamConfig.uri);
            return -1;
        }
        Uri uri = Uri.parse(streamConfig.uri);
        // A URI with no host part is refused.
        if (uri.getHost() == null) {
            return -1;
        }
        ConnectionConfig config = new ConnectionConfig();
        config.host = uri.getHost();
        // Only an https scheme turns on TLS.
        config.secure = "https".equalsIgnoreCase(uri.getScheme());
        // Default ports are 1935 for RTMP, 443 for https and 80 otherwise.
        config.port = uri.getPort() != -1 ? uri.getPort()
                : scheme == SldpPlayer.SCHEME.RTMP ? 1935 : config.secure ? 443 : 80;
        String userInfo = uri.getUserInfo();
        if (userInfo != null) {
            int colon = userInfo.indexOf(':');
            // The user info is split at the first colon: "u:p:q" gives user "u" and pass "p:q".
            // With no colon, the pass is empty.
            config.user = colon >= 0 ? userInfo.substring(0, colon) : userInfo;
            config.pass = colon >= 0 ? userInfo.substring(colon + 1) : "";
        }
        // Leading slashes are stripped, and the raw query is put back after a "?".
        String path = uri.getEncodedPath() != null ? uri.getEncodedPath().replaceFirst("^/+", "") : "";
        String query = uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "";
        try {
            BaseConnection connection;
            if (scheme == SldpPlayer.SCHEME.RTMP) {
                // rtmp://host/app/stream: the last segment is the stream, the rest the app.
                int slash = path.lastIndexOf('/');
                // The path "live/sub/s" with query "k=1" gives app "live/sub" and stream "s?k=1".
                // A path with no slash becomes the whole app, and the stream is then just the
                // query.
                config.app = slash >= 0 ? path.substring(0, slash) : path;
                config.stream = (slash >= 0 ? path.substring(slash + 1) : "") + query;
                connection = new RtmpConnection(config);
            } else {
                config.stream = path + query;
                connection = new IcecastConnection(config);
            }
            int id = mNextId.incrementAndGet();
            connection.connectionId_ = id;
            // The entry is stored before start(), so the connection thread finds its listeners
            // from its first callback on.
            mConnections.put(id, new Entry(connection, streamListener, playerListener));
            connection.start();
            return id;
        } catch (IOException e) {
            // Socket creation in the connection's constructor can throw; nothing is registered
            // then.
            Log.e(TAG, "can't create connection: " + e);
            return -1;
        }
    }

    /**
     * Forgets the connection first, so its closing reaches no listener.
     */
    void releaseConnection(int connectionId) {
        Entry entry = mConnections.remove(connectionId);
        if (entry != null) {
            // close() ends the connection's read loop; with the entry gone, anything it reports
            // afterwards is dropped.
            entry.connection.close();
        }
    }

    Collection<StreamBuffer> getStreamInfo(int connectionId) {
        Entry entry = mConnections.get(connectionId);
        Collection<StreamBuffer> streams = entry != null ? entry.connection.getStreamInfo() : null;
        // An unknown id or a null collection gives a new empty list.
        return streams != null ? streams : new ArrayList<StreamBuffer>();
    }

    SldpPlayer.STREAM_TYPE getStreamType(int connectionId, int streamId) {
        Entry entry = mConnections.get(connectionId);
        StreamBuffer buffer = entry != null ? entry.connection.getStreamByStreamId(streamId) : null;
        // An unknown connection or stream id gives UNKNOWN.
        return buffer != null ? buffer.getType() : SldpPlayer.STREAM_TYPE.UNKNOWN;
    }

    StreamListener getStreamListener(int connectionId) {
        Entry entry = mConnections.get(connectionId);
        return entry != null ? entry.streamListener : null;
    }

    void playStream(int connectionId, BaseConnection.PlayRequest request) {
        Vector<BaseConnection.PlayRequest> requests = new Vector<>();
        requests.add(request);
        playStreams(connectionId, requests);
    }

    void playStreams(int connectionId, Vector<BaseConnection.PlayRequest> requests) {
        Entry entry = mConnections.get(connectionId);
        if (entry != null) {
            entry.connection.playStreams(requests);
        }
    }

    private void post(int connectionId, final Listened listened) {
        // The entry is looked up when posting. A released id, a missing listener or a missing
        // Handler drops the event.
        Entry entry = mConnections.get(connectionId);
        final SldpPlayer.PlayerListener listener = entry != null ? entry.playerListener : null;
        Handler handler = listener != null ? listener.getHandler() : null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the Handler's thread.
                    listened.tell(listener);
                }
            });
        }
    }

    private interface Listened {
        void tell(SldpPlayer.PlayerListener listener);
    }

    void notifyOnStateChange(final int connectionId, final SldpPlayer.CONNECTION_STATE state,
                             final SldpPlayer.STATUS status, final JSONObject info) {
        // Logged even when no listener will get the change.
        Log.d(TAG, String.format("connection %d: %s %s %s", connectionId, state, status, info));
        post(connectionId, new Listened() {
            @Override
            public void tell(SldpPlayer.PlayerListener listener) {
                // info is the connection's own mInfo object, so the listener sees its contents as
                // they are when the post runs.
                listener.onConnectionStateChanged(connectionId, state, status, info);
            }
        });
    }

    void onRtmpMeta(final int connectionId, final JSONObject metadata) {
        post(connectionId, new Listened() {
            @Override
            public void tell(SldpPlayer.PlayerListener listener) {
                listener.onRtmpMeta(connectionId, metadata);
            }
        });
    }

    void onIcyMeta(final int connectionId, final byte[] metadata) {
        post(connectionId, new Listened() {
            @Override
            public void tell(SldpPlayer.PlayerListener listener) {
                listener.onIcyMeta(connectionId, metadata);
            }
        });
    }

    String getUserAgent() {
        return "libsldp (Android " + android.os.Build.VERSION.RELEASE + ")";
    }
}
