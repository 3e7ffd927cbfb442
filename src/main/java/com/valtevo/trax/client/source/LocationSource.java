package com.valtevo.trax.client.source;

import com.valtevo.trax.client.SubscriptionManager;
import com.valtevo.trax.client.common.Marker;

/**
 * A runnable source of position fixes that reports to a sink.
 */
public interface LocationSource extends Marker, Runnable {

    /**
     * Fixes produced while run() executes are passed to this sink.
     */
    void setSink(SubscriptionManager sink);

    void stop();


}
