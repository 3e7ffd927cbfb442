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
     * @param code the error code
     */
    public CodedException(final byte code) {
        // Only codes 0 to 3 index errorNames; any other byte, including a negative one, throws
        // ArrayIndexOutOfBoundsException here. Code 1 gives the message "1: ERROR_IO_EXCEPTION".
        super(code + ": " + ServerConfig.errorNames[code]);

        this.code        = code;
        this.explanation = ServerConfig.errorNames[code];
    }

    /**
     * Appends the code and its name to the standard Throwable text.
     */
    public final String toString(){
        return super.toString() + ", code=" + code + ", explain=" + explanation;
    }
}
