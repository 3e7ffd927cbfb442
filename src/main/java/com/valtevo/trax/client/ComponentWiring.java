/*
 * A Marker whose constructor receives two markers and a TrackingClient and builds a StringIdMap.
 */
package com.valtevo.trax.client;

import com.valtevo.trax.message.Marker;
import com.valtevo.trax.registry.StringIdMap;

public final class ComponentWiring implements Marker {

    public ComponentWiring(final Marker p, final Marker b, final TrackingClient m){
        new StringIdMap();
        new Object();
    }
}
