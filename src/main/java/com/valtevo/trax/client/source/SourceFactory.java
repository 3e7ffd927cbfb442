/*
 * Builds location sources; the GPS factory returns null when location support is missing.
 */
package com.valtevo.trax.client.source;

public interface SourceFactory {
    LocationSource createSource();
}
