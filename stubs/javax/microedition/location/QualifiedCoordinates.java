/*
 * Stand-in for the JSR-179 Location API (device stand-in, not the real API): only what GpsSource
 * calls. The stand-in device reports no accuracy.
 */
package javax.microedition.location;

public class QualifiedCoordinates extends Coordinates {

    public QualifiedCoordinates(double latitude, double longitude, float altitude) {
        super(latitude, longitude, altitude);
    }
}
