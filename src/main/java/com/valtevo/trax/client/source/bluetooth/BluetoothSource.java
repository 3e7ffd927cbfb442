/*
 * Reads GPS fixes over Bluetooth in a loop. Each pass asks GpsDeviceFinder for a device whose name
 * contains "GPS", and if none is found it waits three seconds and retries. Otherwise it hands the
 * stream to an NmeaParser, which sends fixes to the sink until the stream ends or fails. The
 * stream and the connection are closed after each pass, and the search starts again while running
 * is set. stop and the parser creation share the object lock, so a stop either reaches the current
 * parser or is seen just after the parser is made.
 */
package com.valtevo.trax.client.source.bluetooth;

import com.valtevo.trax.client.SubscriptionManager;
import com.valtevo.trax.client.source.LocationSource;
import com.valtevo.trax.logging.Logger;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.InputConnection;
import javax.microedition.io.StreamConnection;

/**
 * This source makes the Mobile Device access the internal or an external GPS
 * device via Bluetooth and reads it's NMEA $GPRMC info.
 * <p/>
 */
public final class BluetoothSource implements LocationSource {
    private volatile boolean running = true;
    private SubscriptionManager sink;
    private NmeaParser parser;

    public void run() {
        StreamConnection conn = null;
        InputStream in = null;
        running = true;
        while (running) {
            Logger.logAt(4, "Bluetooth: Searching GPS ...");
            boolean success = false;
            conn = GpsDeviceFinder.connect("GPS");
            if (conn == null) {
                try {
                    Thread.sleep(3000);
                    Logger.logAt(4, "Waiting ...");
                    continue;
                } catch (InterruptedException ex) {
                    Logger.log("Exception with Bluetooth", ex);
                }
            }
            try {
                in = ((InputConnection) conn).openInputStream();
                synchronized (this) {
                    parser = new NmeaParser(in);
                    // A stop() during the search found no parser to stop: this one ends at once.
                    if (!running) {
                        parser.stop();
                    }
                }
                // parseLoop blocks this thread until the parser is stopped or reading throws.
                parser.setSink(sink);
                parser.parseLoop();
                success = true;
            } catch (Throwable thr) {
                Logger.log("Problem reading GPS data.", thr);
                success = false;
            }
            // The stream close has its own try, so a failure there still lets the connection
            // close.
            try {
                in.close();
            } catch (Throwable thr) {
                Logger.log("Exception: ", thr);

            }
            try {
                conn.close();
            } catch (Throwable thr) {
                Logger.log("Exception: ", thr);

            }
            if (success) {
                Logger.logAt(4, "done: ");
            }
        }
        try {
            if (in != null)
                in.close();
            if (conn != null)
                conn.close();
        } catch (IOException e) {
        }
    }

    public void setSink(SubscriptionManager sink) {
        this.sink = sink;
    }

    /**
     * Synchronized with the block around parser creation, so the parser field is read only after
     * it has been set.
     */
    public synchronized void stop() {
        running = false;
        if (parser != null) {
            parser.stop();
        }
    }
}
