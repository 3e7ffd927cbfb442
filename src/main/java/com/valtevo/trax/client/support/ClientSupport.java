/*
 * Declares a final class with no members; final means it cannot be subclassed.
 */
package com.valtevo.trax.client.support;

public final class ClientSupport {
}
