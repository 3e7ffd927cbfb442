/*
 * Stand-in for the JSR-179 Location API (device stand-in, not the real API): only what GpsSource
 * calls. A location without coordinates is invalid; its plain-text extra info says why.
 */
package javax.microedition.location;

public class Location {

    private final QualifiedCoordinates coordinates;
    private final String text;

    Location(QualifiedCoordinates coordinates, String text) {
        this.coordinates = coordinates;
        this.text = text;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public String getExtraInfo(String mimetype) {
        return "text/plain".equals(mimetype) ? text : null;
    }
}
