/*
 * Wraps one string given at construction and returns it unchanged through getValue.
 */
package com.valtevo.trax.client.common;

public final class Token {
    private String value;

    public Token(String value) {
        this.value = value;
    }

    public final String getValue() {
        return this.value;
    }
}
