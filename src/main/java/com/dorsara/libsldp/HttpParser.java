/*
 * Reads the status line and headers of a response once the blank line that ends the header has
 * arrived. parse looks for CRLF CRLF, splits the bytes before it into ISO-8859-1 lines and accepts
 * a status line that starts with "HTTP/" or "ICY" and has a numeric code. It keeps Content-Type
 * and icy-metaint, and the getters return what the last parse found.
 */
package com.dorsara.libsldp;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Parses an HTTP (or ICY) response header. Each parse starts again from the first byte given.
 */
class HttpParser {
    private boolean mComplete;
    private int mStatusCode;
    private String mStatusText = "";
    private String mContentType = "";
    private int mMetadataInterval;

    /**
     * The length of the header when it is complete, 0 while it is not, or -1 when it is
     * malformed.
     */
    int parse(byte[] data, int length) {
        // Cleared first so that getComplete is false after an incomplete or malformed call.
        mComplete = false;
        int end = -1;
        // Starts at 3 because the pattern spans four bytes; end falls just past the last LF, so
        // "HTTP/1.1 200 OK\r\n\r\n" gives 19.
        for (int i = 3; i < length; i++) {
            if (data[i - 3] == '\r' && data[i - 2] == '\n' && data[i - 1] == '\r' && data[i] == '\n') {
                end = i + 1;
                break;
            }
        }
        if (end < 0) {
            return 0;
        }
        String[] lines = new String(data, 0, end, StandardCharsets.ISO_8859_1).split("\r\n");
        // A limit of 3 keeps spaces in the reason phrase: "HTTP/1.0 404 Not Found" leaves "Not
        // Found" as the text.
        String[] status = lines[0].split(" ", 3);
        if (status.length < 2 || !(status[0].startsWith("HTTP/") || status[0].equals("ICY"))) {
            return -1;
        }
        try {
            mStatusCode = Integer.parseInt(status[1]);
        } catch (NumberFormatException e) {
            return -1;
        }
        mStatusText = status.length > 2 ? status[2] : "";
        // Reset so that headers absent from this response do not keep values from an earlier
        // parse.
        mContentType = "";
        mMetadataInterval = 0;
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            // Skips lines with no colon or an empty name, which includes the blank lines.
            if (colon <= 0) {
                continue;
            }
            // Names are compared in lower case, and Locale.ENGLISH keeps the case mapping the same
            // on every device locale.
            String name = lines[i].substring(0, colon).trim().toLowerCase(Locale.ENGLISH);
            String value = lines[i].substring(colon + 1).trim();
            if (name.equals("content-type")) {
                mContentType = value;
            } else if (name.equals("icy-metaint")) {
                try {
                    // A non-numeric value makes the whole header malformed.
                    mMetadataInterval = Integer.parseInt(value);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        mComplete = true;
        return end;
    }

    boolean getComplete() {
        return mComplete;
    }

    int getStatusCode() {
        return mStatusCode;
    }

    String getStatusText() {
        return mStatusText;
    }

    String getContentType() {
        return mContentType;
    }

    int getMetadataInterval() {
        return mMetadataInterval;
    }
}
