/*
 * Stand-in for the JSR-179 Location API (device stand-in, not the real API): only what GpsSource
 * calls.
 */
package javax.microedition.location;

public interface LocationListener {

    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
