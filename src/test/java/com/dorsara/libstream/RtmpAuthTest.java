package com.dorsara.libstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import device.DeviceMediaCodec;
import device.DeviceSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A server that asks for adobe or llnw auth the way DESIGN's facts give it, and the publisher's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceSurfaceView.class, DeviceMediaCodec.class})
public class RtmpAuthTest {

    /** The app of each connect the server got. */
    private final List<String> apps = new CopyOnWriteArrayList<>();
    private StreamerSession session;
    private ServerSocket server;
    private Streamer streamer;

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket(0);
        session = new StreamerSession();
        streamer = session.builder().build(Streamer.MODE.AUDIO_ONLY);
    }

    @After
    public void tearDown() throws IOException {
        streamer.release();
        server.close();
    }

    /** Serves connections: each gets the rejection that follows its connect's app, or is accepted. */
    private void serve(final String... rejections) {
        new Thread(() -> {
            try {
                for (int attempt = 0; ; attempt++) {
                    try (Socket client = server.accept()) {
                        DataInputStream in = new DataInputStream(client.getInputStream());
                        OutputStream out = client.getOutputStream();
                        in.readFully(new byte[1537]);
                        out.write(new byte[1 + 2 * 1536]);
                        in.readFully(new byte[1536]);
                        out.write(new byte[] {2, 0, 0, 0, 0, 0, 4, 1, 0, 0, 0, 0, 0, 0, 0x10, 0}); // chunk size 4096
                        String connect = readCommand(in);
                        int app = connect.indexOf("\u0003app\u0002") + 5;
                        apps.add(connect.substring(app + 2, app + 2 + ((connect.charAt(app) << 8) | connect.charAt(app + 1))));
                        if (attempt < rejections.length) {
                            reply(out, 0, "_error", 1, "NetConnection.Connect.Rejected", rejections[attempt]);
                            in.read();
                            continue;
                        }
                        reply(out, 0, "_result", 1, "NetConnection.Connect.Success", "");
                        while (!readCommand(in).contains("createStream")) {
                            // releaseStream and FCPublish need no answer
                        }
                        reply(out, 0, "_result", 4, null, null);
                        readCommand(in);
                        reply(out, 1, "onStatus", 0, "NetStream.Publish.Start", "");
                        while (in.read() >= 0) {
                            // media
                        }
                        return;
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }).start();
    }

    /** One command message in one chunk with a full header. */
    private static String readCommand(DataInputStream in) throws IOException {
        while (true) {
            byte[] header = new byte[12];
            in.readFully(header);
            byte[] payload = new byte[((header[4] & 0xFF) << 16) | ((header[5] & 0xFF) << 8) | (header[6] & 0xFF)];
            in.readFully(payload);
            if (header[7] == 20) {
                return new String(payload, StandardCharsets.ISO_8859_1);
            }
        }
    }

    private static void string(ByteArrayOutputStream amf, String value) {
        amf.write(2);
        amf.write(value.length() >> 8);
        amf.write(value.length());
        amf.writeBytes(value.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void reply(OutputStream out, int stream, String name, int transaction, String code, String description)
            throws IOException {
        ByteArrayOutputStream amf = new ByteArrayOutputStream();
        string(amf, name);
        amf.write(0);
        amf.writeBytes(java.nio.ByteBuffer.allocate(8).putDouble(transaction).array());
        amf.write(5);
        if (code == null) {
            amf.write(0); // the new stream's id, 1
            amf.writeBytes(java.nio.ByteBuffer.allocate(8).putDouble(1).array());
        } else {
            amf.write(3);
            for (String[] field : new String[][] {{"level", name.equals("_error") ? "error" : "status"}, {"code", code},
                    {"description", description}}) {
                amf.write(0);
                amf.write(field[0].length());
                amf.writeBytes(field[0].getBytes(StandardCharsets.ISO_8859_1));
                string(amf, field[1]);
            }
            amf.writeBytes(new byte[] {0, 0, 9});
        }
        byte[] header = {3, 0, 0, 0, 0, (byte) (amf.size() >> 8), (byte) amf.size(), 20, (byte) stream, 0, 0, 0};
        out.write(header);
        out.write(amf.toByteArray());
        out.flush();
    }

    private void publish(Streamer.AUTH auth) throws InterruptedException {
        ConnectionConfig config = new ConnectionConfig();
        config.uri = "rtmp://127.0.0.1:" + server.getLocalPort() + "/live/key";
        config.mode = Streamer.MODE.AUDIO_ONLY;
        config.auth = auth;
        config.username = "user";
        config.password = "secret";
        streamer.createConnection(config);
        long end = System.currentTimeMillis() + 15000;
        while (!session.connections.contains("RECORD SUCCESS") && !session.connections.toString().contains("DISCONNECTED")
                && System.currentTimeMillis() < end) {
            session.waitFor(10);
        }
    }

    @Test
    public void answersTheAdobeChallenge() throws Exception {
        serve("[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ",
                "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user=user&salt=a+b/cd==&challenge=Y2hhbA==&opaque=b3B+/w==");
        publish(Streamer.AUTH.DEFAULT);

        assertTrue(session.connections.toString(), session.connections.contains("RECORD SUCCESS"));
        assertEquals("live", apps.get(0));
        assertEquals("live?authmod=adobe&user=user", apps.get(1));
        String cnonce = Uri.parse("rtmp://h/" + apps.get(2)).getQueryParameter("challenge");
        assertTrue(cnonce, cnonce.matches("[0-9a-f]{8}"));
        // base64(md5("user" + "a+b/cd==" + "secret")), worked out with Python's hashlib
        String hash1 = "VMvMEnVigYFcA7HpI65lBA==";
        String response = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5")
                .digest((hash1 + "b3B+/w==" + cnonce).getBytes(StandardCharsets.US_ASCII)));
        assertEquals("live?authmod=adobe&user=user&challenge=" + cnonce + "&response=" + response + "&opaque=b3B+/w==",
                apps.get(2));
    }

    @Test
    public void answersTheLlnwChallenge() throws Exception {
        serve("[ AccessManager.Reject ] : [ code=403 need auth; authmod=llnw ] : ",
                "[ AccessManager.Reject ] : [ authmod=llnw ] : ?reason=needauth&user=user&nonce=abcd1234");
        publish(Streamer.AUTH.LLNW);

        assertTrue(session.connections.toString(), session.connections.contains("RECORD SUCCESS"));
        assertEquals("live?authmod=llnw&user=user", apps.get(1));
        String cnonce = Uri.parse("rtmp://h/" + apps.get(2)).getQueryParameter("cnonce");
        assertEquals("live?authmod=llnw&user=user&nonce=abcd1234&cnonce=" + cnonce + "&nc=00000001&response="
                + RtmpConnection.llnwResponse("user", "secret", "live", "abcd1234", cnonce), apps.get(2));
    }

    @Test
    public void periscopeAnswersNoChallenge() throws Exception {
        serve("[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ");
        publish(Streamer.AUTH.PERISCOPE);
        assertEquals(List.of("INITIALIZED SUCCESS", "CONNECTED SUCCESS", "DISCONNECTED AUTH_FAIL"), session.connections);
        assertEquals(List.of("live"), apps);
    }

    @Test
    public void aFinalRejectionIsAnAuthFailure() throws Exception {
        serve("[ AccessManager.Reject ] : [ code=403 need auth; authmod=adobe ] : ",
                "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=needauth&user=user&salt=s&challenge=c",
                "[ AccessManager.Reject ] : [ authmod=adobe ] : ?reason=authfailed&opaque=");
        publish(Streamer.AUTH.DEFAULT);
        assertEquals(List.of("INITIALIZED SUCCESS", "CONNECTED SUCCESS", "DISCONNECTED AUTH_FAIL"), session.connections);
        assertEquals(3, apps.size());
    }
}
