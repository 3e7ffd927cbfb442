/*
 * Returns a new BluetoothSource on each call; the factory has no settings or state of its own.
 */
package com.valtevo.trax.client.source.bluetooth;

import com.valtevo.trax.client.source.LocationSource;
import com.valtevo.trax.client.source.SourceFactory;

/**
 * Bluetooth GPS device parameter provider
 * <p/>
 *
 */
public final class BluetoothSourceFactory implements SourceFactory {

    public BluetoothSourceFactory() {
    }

    public LocationSource createSource() {
        return new BluetoothSource();
    }
}
