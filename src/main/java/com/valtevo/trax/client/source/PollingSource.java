/*
 * Sends a fix to the sink in a loop until stopped: each pass builds a PositionFix from the
 * subclass's currentPosition and the current time, then sleeps for the interval. While disabled,
 * it waits in three-second steps instead of sending. The running flag is volatile, so a stop from
 * another thread ends the loop after the current sleep.
 */
package com.valtevo.trax.client.source;

import com.valtevo.trax.client.SubscriptionManager;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.PositionFix;

import java.util.Date;

/**
 * Base class for sources that periodically send a computed position to the
 * sink.
 */
public abstract class PollingSource implements LocationSource {
    private boolean enabled = true;
    private volatile boolean running;
    private int interval = 1000;

    private SubscriptionManager sink;

    /**
     * @return the position to send next
     */
    protected abstract GeoPoint currentPosition();

    public final void setInterval(int value) {
        interval = value;
    }

    public final void stop() {
        running = false;

    }

    public void run() {
        running = true;
        while (running) {
            while (!enabled && running) {
                try {
                    // While disabled, checks every three seconds whether to resume sending or to
                    // stop.
                    Thread.sleep(3 * 1000L);
                } catch (InterruptedException e) {
                }
            }
            // send the current position
            if (sink != null && enabled) {
                PositionFix fix = new PositionFix();
                fix.setRefSystem((byte) 1);
                fix.setPoint(currentPosition());
                fix.setDate(new Date());
                fix.setQuality((byte) 2);
                sink.onPosition(fix);
            }
            // and wait
            try {
                // An interrupted sleep only shortens the wait, and the loop then rechecks running.
                Thread.sleep(interval);
            } catch (InterruptedException e) {
            }
        }
    }

    public final void setSink(SubscriptionManager receiver) {
        sink = receiver;
    }

}
