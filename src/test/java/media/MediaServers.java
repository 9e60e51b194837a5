package media;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The media servers the tests talk to, on 127.0.0.1: ffmpeg as RTMP server, RTMP receiver and SRT listener, and
 * icecast2 fed by ffmpeg.
 */
public final class MediaServers implements AutoCloseable {

    private final List<Process> processes = new ArrayList<>();

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public Process start(File log, String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log != null ? log : new File("/dev/null")).start();
        processes.add(process);
        return process;
    }

    public static void awaitListening(int port) throws Exception {
        awaitListening(port, "tcp", "0A");
    }

    /** Waits until something listens on the port, as /proc/net/tcp (state 0A) or udp (state 07) shows. */
    private static void awaitListening(int port, String protocol, String state) throws Exception {
        String local = String.format(":%04X ", port);
        for (int i = 0; i < 200; i++) {
            for (String line : Files.readAllLines(new File("/proc/net/" + protocol).toPath(), StandardCharsets.US_ASCII)) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 3 && (fields[1] + " ").endsWith(local) && fields[3].equals(state)) {
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("nothing listens on " + port);
    }

    private volatile boolean closed;

    /**
     * ffmpeg serving 320x240 H.264 at 25 fps and AAC (through the audio filter options given) to an RTMP client of
     * rtmp://127.0.0.1:PORT/live/test; it is started again for the next client.
     */
    public int rtmpSource(String... audioFilter) throws Exception {
        int port = freePort();
        Thread serving = new Thread(() -> {
            try {
                while (!closed) {
                    rtmpSource(port, audioFilter).waitFor();
                }
            } catch (IOException | InterruptedException e) {
                closed = true;
            }
        });
        serving.setDaemon(true);
        serving.start();
        awaitListening(port);
        return port;
    }

    private synchronized Process rtmpSource(int port, String... audioFilter) throws IOException {
        if (closed) {
            throw new IOException("closed");
        }
        List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-re", "-f", "lavfi", "-i",
                "testsrc2=size=320x240:rate=25", "-f", "lavfi", "-i", "sine"));
        command.addAll(Arrays.asList(audioFilter));
        command.addAll(Arrays.asList("-c:v", "libx264", "-preset", "ultrafast", "-g", "25", "-c:a", "aac", "-f", "flv",
                "-listen", "1", "rtmp://127.0.0.1:" + port + "/live/test"));
        return start(null, command.toArray(new String[0]));
    }

    /** ffmpeg receiving one RTMP publish of rtmp://127.0.0.1:PORT/live/key into an FLV file, its report in the log. */
    public Process rtmpReceiver(int port, File out, File log) throws Exception {
        Process process = start(log, "ffmpeg", "-nostdin", "-y", "-analyzeduration", "1000000", "-listen", "1", "-i",
                "rtmp://127.0.0.1:" + port + "/live/key", "-c", "copy", "-f", "flv", out.getPath());
        awaitListening(port);
        return process;
    }

    /** ffmpeg as SRT listener on the UDP port, writing what it receives into an MPEG-TS file, its report in the log. */
    public Process srtReceiver(int port, File out, File log, String options) throws Exception {
        Process process = start(log, "ffmpeg", "-nostdin", "-y", "-analyzeduration", "1000000", "-i",
                "srt://127.0.0.1:" + port + "?mode=listener" + options, "-c", "copy", "-f", "mpegts", out.getPath());
        awaitListening(port, "udp", "07");
        return process;
    }

    /** What ffprobe tells of the file's streams (and what more asks for), one key=value a line. */
    public static String probe(File file, String... more) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("ffprobe", "-v", "error", "-count_packets", "-show_streams",
                "-of", "flat"));
        command.addAll(Arrays.asList(more));
        command.add(file.getPath());
        Process probe = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        probe.waitFor();
        return output;
    }

    /** icecast2 on its own port with ffmpeg feeding it MP3 at /test.mp3; returns the port. */
    public int icecastMp3() throws Exception {
        int port = freePort();
        // icecast2 drops root for its own user, which must reach its log folder.
        File dir = Files.createTempDirectory("icecast").toFile();
        File logs = new File(dir, "log");
        logs.mkdirs();
        Files.setPosixFilePermissions(dir.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx"));
        Files.setPosixFilePermissions(logs.toPath(), java.nio.file.attribute.PosixFilePermissions.fromString("rwxrwxrwx"));
        File config = new File(dir, "icecast.xml");
        Files.write(config.toPath(), Arrays.asList(
                "<icecast><limits><sources>2</sources></limits>",
                "<authentication><source-password>hackme</source-password><admin-user>admin</admin-user>",
                "<admin-password>hackme</admin-password></authentication>",
                "<hostname>127.0.0.1</hostname><listen-socket><port>" + port + "</port>",
                "<bind-address>127.0.0.1</bind-address></listen-socket>",
                "<paths><basedir>/usr/share/icecast2</basedir><logdir>" + logs + "</logdir>",
                "<webroot>/usr/share/icecast2/web</webroot><adminroot>/usr/share/icecast2/admin</adminroot></paths>",
                "<logging><errorlog>error.log</errorlog><loglevel>2</loglevel></logging>",
                "<security><chroot>0</chroot><changeowner><user>icecast2</user><group>icecast</group></changeowner></security>",
                "</icecast>"), StandardCharsets.UTF_8);
        start(null, "icecast2", "-c", config.getPath());
        awaitListening(port);
        start(null, "ffmpeg", "-nostdin", "-re", "-f", "lavfi", "-i", "sine", "-c:a", "libmp3lame", "-content_type",
                "audio/mpeg", "-f", "mp3", "icecast://source:hackme@127.0.0.1:" + port + "/test.mp3");
        for (int i = 0; i < 200; i++) {
            HttpURLConnection mount = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/test.mp3").openConnection();
            int code = mount.getResponseCode();
            mount.disconnect();
            if (code == 200) {
                return port;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("icecast2 has no /test.mp3");
    }

    /** Sets the title that icecast2 sends in its stream's metadata. */
    public static void icecastTitle(int port, String title) throws IOException {
        HttpURLConnection update = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/admin/metadata?mount=/test.mp3&mode=updinfo&song=" + title).openConnection();
        update.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString("admin:hackme".getBytes(StandardCharsets.US_ASCII)));
        if (update.getResponseCode() != 200) {
            throw new IOException("metadata update: " + update.getResponseCode());
        }
        update.disconnect();
    }

    @Override
    public synchronized void close() {
        closed = true;
        for (Process process : processes) {
            process.destroy();
        }
        for (Process process : processes) {
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
