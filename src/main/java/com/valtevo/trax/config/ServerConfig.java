package com.valtevo.trax.config;

/**
 * Server connection configuration.
 *
 */
public final class ServerConfig {

    /** Error names, indexed by error code. */
    public final static String[] errorNames = new String[4];

    /**
     * Sizes of the typed packets by channel. Only indices 2 to 5 are assigned, so entries 0 and 1
     * stay 0.
     */
    public final static short[] frameSizes = new short[6];

    static {
        // Server codes and names
        errorNames[0] = "ERROR_SERVER_TOO_LOADED";
        errorNames[1] = "ERROR_IO_EXCEPTION";
        errorNames[2] = "ERROR_TARGET_NOT_CONNECTED_OR_IRRESPONSIVE";
        errorNames[3] = "ERROR_API_CALL_LIMIT_EXCEEDED";

        frameSizes[2] = 17;
        frameSizes[4] = 5;
        frameSizes[3] = 0;
        frameSizes[5] = 17;
    }

    /**
     * url is built from host and port when the class initialises. It must stay declared after
     * them, or it would read null and 0.
     */
    private static int port    = Integer.parseInt(property("trax.server.port", "31002"));
    private static String host = property("trax.server.host", "tracking-server.example");

    /**
     * Full address in MIDP format.
     * "socket://host:port".
     */
    public static String url   = "socket://" + host + ":" + port;

    /** A system property (e.g. -Dtrax.server.host=127.0.0.1 points the client at this machine), else the default. */
    private static String property(String key, String fallback) {
        String value = System.getProperty(key);
        return value == null ? fallback : value;
    }
}
