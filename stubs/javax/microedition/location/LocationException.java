/*
 * Stand-in for the JSR-179 Location API (device stand-in, not the real API): only what GpsSource
 * calls.
 */
package javax.microedition.location;

public class LocationException extends Exception {

    public LocationException(String message) {
        super(message);
    }
}
