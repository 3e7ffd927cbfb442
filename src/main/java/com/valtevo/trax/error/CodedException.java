package com.valtevo.trax.error;

import com.valtevo.trax.config.ServerConfig;

/**
 * Runtime exception carrying an error code.
 * See {@link com.valtevo.trax.config.ServerConfig ServerConfig} for the names of the error codes.
 */
public final class CodedException extends RuntimeException {

    /** The error code */
    private byte code;

    /** Error explanation as defined in ServerConfig */
    private String explanation;

    /**
     * Creates a new exception instance with the specified error code.
     *
     * @param x the error code
     */
    public CodedException(final byte x) {
        // Only codes 0 to 3 index errorNames; any other byte, including a negative one, throws
        // ArrayIndexOutOfBoundsException here. Code 1 gives the message "1: ERROR_IO_EXCEPTION".
        super(new StringBuffer(String.valueOf(x)).append(": ").append(ServerConfig.errorNames[x]).toString());

        this.code        = x;
        this.explanation = ServerConfig.errorNames[x];
    }

    /**
     * Appends the code and its name to the standard Throwable text.
     */
    public final String toString(){
        return new StringBuffer(String.valueOf(super.toString())).append(", code=").append(code).
        append(", explain=").append(explanation).toString();
    }
}
