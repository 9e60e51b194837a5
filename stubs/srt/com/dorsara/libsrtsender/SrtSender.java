// Replacement for the native SRT sender module (not served): it hands each socket to Debian's libsrt
// (libsrt-gnutls.so.1.5) through JNA and muxes the frames into MPEG-TS itself: PAT and PMT, PES packets with PTS,
// ADTS headers for AAC, the codec config ahead of video key frames, PCR on the video PID (audio when audio-only).
// Each call returns the bytes sent, or -1 on failure.
package com.dorsara.libsrtsender;

import com.dorsara.libstream.ByteUtils;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SrtSender {

    interface Srt extends Library {
        int srt_startup();

        int srt_create_socket();

        int srt_setsockflag(int socket, int option, Pointer value, int length);

        int srt_connect(int socket, Pointer address, int length);

        int srt_sendmsg(int socket, byte[] buffer, int length, int ttl, int inorder);

        int srt_close(int socket);
    }

    private static final int SRTO_MAXBW = 16;
    private static final int SRTO_SENDER = 21;
    private static final int SRTO_LATENCY = 23;
    private static final int SRTO_PASSPHRASE = 26;
    private static final int SRTO_PBKEYLEN = 27;
    /** SRT live mode takes at most seven TS packets per message. */
    private static final int PACKETS_PER_MESSAGE = 7;
    static final int PACKET_SIZE = 188;
    static final int PMT_PID = 0x1000;
    static final int VIDEO_PID = 0x100;
    static final int AUDIO_PID = 0x101;

    private static Srt srt;

    /** What one socket keeps: its libsrt handle and the continuity counter of each PID. */
    static final class Socket {
        int handle = -1;
        final Map<Integer, Integer> continuity = new ConcurrentHashMap<>();
    }

    private final Map<Integer, Socket> sockets = new ConcurrentHashMap<>();

    private static synchronized Srt srt() {
        if (srt == null) {
            srt = Native.load("libsrt-gnutls.so.1.5", Srt.class);
            srt.srt_startup();
        }
        return srt;
    }

    public void register(int socketId) {
        sockets.put(socketId, new Socket());
    }

    public void unregister(int socketId) {
        sockets.remove(socketId);
    }

    public int srtSocket(int socketId, boolean encrypted, String passphrase, int pbkeylen, int latencyMs, int maxbw) {
        Socket socket = sockets.get(socketId);
        try {
            socket.handle = srt().srt_create_socket();
            if (socket.handle == -1 || !setInt(socket, SRTO_SENDER, 1)) {
                return -1;
            }
            if (encrypted) {
                byte[] bytes = passphrase.getBytes(StandardCharsets.UTF_8);
                Memory value = new Memory(bytes.length);
                value.write(0, bytes, 0, bytes.length);
                if (srt.srt_setsockflag(socket.handle, SRTO_PASSPHRASE, value, bytes.length) == -1
                        || !setInt(socket, SRTO_PBKEYLEN, pbkeylen)) {
                    return -1;
                }
            }
            if (latencyMs > 0 && !setInt(socket, SRTO_LATENCY, latencyMs)) {
                return -1;
            }
            if (maxbw > 0) {
                Memory value = new Memory(8);
                value.setLong(0, maxbw);
                if (srt.srt_setsockflag(socket.handle, SRTO_MAXBW, value, 8) == -1) {
                    return -1;
                }
            }
            return 0;
        } catch (UnsatisfiedLinkError e) {
            return -1;
        }
    }

    private static boolean setInt(Socket socket, int option, int value) {
        Memory memory = new Memory(4);
        memory.setInt(0, value);
        return srt.srt_setsockflag(socket.handle, option, memory, 4) != -1;
    }

    public int srtConnect(int socketId, String host, int port) {
        Socket socket = sockets.get(socketId);
        try {
            byte[] address = InetAddress.getByName(host).getAddress();
            if (address.length != 4) {
                return -1;
            }
            Memory sockaddr = new Memory(16); // sockaddr_in: family, port, address, padding
            sockaddr.clear();
            sockaddr.setShort(0, (short) 2); // AF_INET
            sockaddr.setByte(2, (byte) (port >> 8));
            sockaddr.setByte(3, (byte) port);
            sockaddr.write(4, address, 0, 4);
            return srt().srt_connect(socket.handle, sockaddr, 16) == -1 ? -1 : 0;
        } catch (java.io.IOException e) {
            return -1;
        }
    }

    public int srtClose(int socketId) {
        Socket socket = sockets.get(socketId);
        if (socket == null || socket.handle == -1) {
            return -1;
        }
        int result = srt().srt_close(socket.handle);
        socket.handle = -1;
        return result;
    }

    /** PAT, then the PMT of program 1 with the streams whose type is not 0. */
    public int sendPatPmt(int socketId, int videoType, int audioType) {
        ByteArrayOutputStream pat = new ByteArrayOutputStream();
        pat.write(new byte[] {0, 1, (byte) (0xE0 | PMT_PID >> 8), (byte) PMT_PID}, 0, 4); // program 1 -> PMT
        ByteArrayOutputStream pmt = new ByteArrayOutputStream();
        int pcrPid = videoType != 0 ? VIDEO_PID : AUDIO_PID;
        pmt.write(new byte[] {(byte) (0xE0 | pcrPid >> 8), (byte) pcrPid, (byte) 0xF0, 0}, 0, 4);
        if (videoType != 0) {
            pmt.write(new byte[] {(byte) videoType, (byte) (0xE0 | VIDEO_PID >> 8), (byte) VIDEO_PID, (byte) 0xF0, 0}, 0, 5);
        }
        if (audioType != 0) {
            pmt.write(new byte[] {(byte) audioType, (byte) (0xE0 | AUDIO_PID >> 8), (byte) AUDIO_PID, (byte) 0xF0, 0}, 0, 5);
        }
        Socket socket = sockets.get(socketId);
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        packetize(socket, packets, 0, section(0x00, 1, pat.toByteArray()), -1);
        packetize(socket, packets, PMT_PID, section(0x02, 1, pmt.toByteArray()), -1);
        return send(socket, packets.toByteArray());
    }

    /** A PSI section with its pointer field and CRC-32. */
    static byte[] section(int tableId, int id, byte[] body) {
        int length = 5 + body.length + 4;
        ByteArrayOutputStream section = new ByteArrayOutputStream();
        section.write(0); // pointer field
        section.write(tableId);
        section.write(0xB0 | length >> 8);
        section.write(length);
        section.write(id >> 8);
        section.write(id);
        section.write(0xC1); // version 0, current
        section.write(0);
        section.write(0);
        section.write(body, 0, body.length);
        byte[] bytes = section.toByteArray();
        int crc = crc32(bytes, 1, bytes.length - 1);
        section.write(crc >> 24);
        section.write(crc >> 16);
        section.write(crc >> 8);
        section.write(crc);
        return section.toByteArray();
    }

    /** The MPEG-2 CRC-32 (polynomial 0x04C11DB7, no reflection, initial 0xFFFFFFFF). */
    static int crc32(byte[] bytes, int offset, int length) {
        int crc = 0xFFFFFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (bytes[i] & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    public int sendAacFrame(int socketId, int objectType, int freqIndex, int channels, long ts, int timescale, byte[] data,
                            boolean audioOnly) {
        int length = data.length + 7;
        byte[] adts = {(byte) 0xFF, (byte) 0xF1, // MPEG-4, layer 0, no CRC
                (byte) (((objectType - 1) << 6) | (freqIndex << 2) | (channels >> 2)),
                (byte) (((channels & 3) << 6) | (length >> 11)),
                (byte) (length >> 3),
                (byte) (((length & 7) << 5) | 0x1F),
                (byte) 0xFC}; // buffer fullness 0x7FF, one raw block
        long pts = ts * 90000 / timescale;
        return sendPes(socketId, AUDIO_PID, 0xC0, pts, ByteUtils.concat(adts, data), audioOnly);
    }

    public int sendVideoFrame(int socketId, int streamType, byte[] config, long ts, int timescale, byte[] data, boolean key) {
        long pts = ts * 90000 / timescale;
        return sendPes(socketId, VIDEO_PID, 0xE0, pts, key ? ByteUtils.concat(config, data) : data, true);
    }

    private int sendPes(int socketId, int pid, int streamId, long pts, byte[] payload, boolean pcr) {
        ByteArrayOutputStream pes = new ByteArrayOutputStream();
        int pesLength = payload.length + 8;
        pes.write(new byte[] {0, 0, 1, (byte) streamId}, 0, 4);
        pes.write(pesLength > 0xFFFF ? 0 : pesLength >> 8);
        pes.write(pesLength > 0xFFFF ? 0 : pesLength);
        pes.write(0x80);
        pes.write(0x80); // PTS only
        pes.write(5);
        pes.write((int) (0x21 | ((pts >> 29) & 0x0E)));
        pes.write((int) (pts >> 22));
        pes.write((int) (0x01 | ((pts >> 14) & 0xFE)));
        pes.write((int) (pts >> 7));
        pes.write((int) (0x01 | ((pts << 1) & 0xFE)));
        pes.write(payload, 0, payload.length);
        Socket socket = sockets.get(socketId);
        ByteArrayOutputStream packets = new ByteArrayOutputStream();
        packetize(socket, packets, pid, pes.toByteArray(), pcr ? pts : -1);
        return send(socket, packets.toByteArray());
    }

    /**
     * The payload in 188-byte packets on the PID; the first starts the unit and carries the PCR when one is given,
     * the last is filled with adaptation-field stuffing.
     */
    static void packetize(Socket socket, ByteArrayOutputStream out, int pid, byte[] payload, long pcr) {
        int offset = 0;
        boolean first = true;
        while (offset < payload.length) {
            byte[] packet = new byte[PACKET_SIZE];
            int counter = socket.continuity.merge(pid, 1, (a, b) -> (a + b) & 0x0F) - 1;
            int pcrLength = first && pcr >= 0 ? 8 : 0; // length, flags and the 6 PCR bytes
            int size = Math.min(PACKET_SIZE - 4 - pcrLength, payload.length - offset);
            int adaptation = PACKET_SIZE - 4 - size; // the adaptation field's bytes, its length byte included
            packet[0] = 0x47;
            packet[1] = (byte) ((first ? 0x40 : 0) | (pid >> 8));
            packet[2] = (byte) pid;
            packet[3] = (byte) ((adaptation > 0 ? 0x30 : 0x10) | (counter & 0x0F));
            if (adaptation > 0) {
                packet[4] = (byte) (adaptation - 1);
                if (adaptation > 1) {
                    packet[5] = (byte) (pcrLength > 0 ? 0x10 : 0);
                    java.util.Arrays.fill(packet, 6, 4 + adaptation, (byte) 0xFF);
                }
                if (pcrLength > 0) {
                    packet[6] = (byte) (pcr >> 25);
                    packet[7] = (byte) (pcr >> 17);
                    packet[8] = (byte) (pcr >> 9);
                    packet[9] = (byte) (pcr >> 1);
                    packet[10] = (byte) (((pcr & 1) << 7) | 0x7E);
                    packet[11] = 0;
                }
            }
            System.arraycopy(payload, offset, packet, 4 + adaptation, size);
            out.write(packet, 0, PACKET_SIZE);
            offset += size;
            first = false;
        }
    }

    private int send(Socket socket, byte[] packets) {
        if (socket == null || socket.handle == -1) {
            return -1;
        }
        int messageSize = PACKET_SIZE * PACKETS_PER_MESSAGE;
        for (int offset = 0; offset < packets.length; offset += messageSize) {
            int length = Math.min(messageSize, packets.length - offset);
            byte[] message = java.util.Arrays.copyOfRange(packets, offset, offset + length);
            if (srt().srt_sendmsg(socket.handle, message, length, -1, 0) == -1) {
                return -1;
            }
        }
        return packets.length;
    }
}
