/*
 * Declares no methods, so implementing it tags a type without adding behaviour.
 */
package com.valtevo.trax.client.common;

public interface Marker {
}
