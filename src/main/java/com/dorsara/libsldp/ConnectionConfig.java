package com.dorsara.libsldp;

/**
 * Where a connection goes, taken from the stream's URI.
 */
class ConnectionConfig {
    /**
     * Filled by ConnectionManager; user and pass stay null when the URI has no user info.
     */
    String host;
    int port;
    boolean secure;
    String app;
    String stream;
    String user;
    String pass;
}
