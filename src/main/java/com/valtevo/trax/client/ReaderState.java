package com.valtevo.trax.client;

import java.io.DataInputStream;

/**
 * The key is fixed at construction. type and input are public and set by callers.
 */
final class ReaderState {

    private Integer key;
    public int type;
    public DataInputStream input;

    public ReaderState(final Integer key) {
        this.key = key;
    }

    public final Integer getKey() {
        return key;
    }
}
