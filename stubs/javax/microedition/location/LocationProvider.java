/*
 * Stand-in for the JSR-179 Location API: a device stand-in, not the real API, with only what
 * GpsSource calls. Its one provider reads positions from the file named by the system property
 * "location.positions", one "latitude longitude [altitude]" a line, and hands them to the
 * listener in turn, one each interval that setLocationListener asks for, starting again after the
 * last.
 * A line that does not parse gives an invalid location. Without the property there is no provider.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class LocationProvider {

    public static final int AVAILABLE = 1;
    public static final int TEMPORARILY_UNAVAILABLE = 2;
    public static final int OUT_OF_SERVICE = 3;

    /** interval in seconds when setLocationListener is given -1 */
    private static final int DEFAULT_INTERVAL = 1;

    private final List<String> lines;
    private Thread updates;

    private LocationProvider(List<String> lines) {
        this.lines = lines;
    }

    /** @return the provider, or null when no positions file is named */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String file = System.getProperty("location.positions");
        if (file == null) {
            return null;
        }
        List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.trim().length() > 0) {
                    lines.add(line.trim());
                }
            }
        } catch (IOException e) {
            throw new LocationException("cannot read positions file " + file + ": " + e);
        }
        if (lines.isEmpty()) {
            throw new LocationException("no positions in " + file);
        }
        return new LocationProvider(lines);
    }

    /** Replaces the listener; null stops the updates. interval is in seconds, -1 the default. */
    public synchronized void setLocationListener(final LocationListener listener, int interval,
            int timeout, int maxAge) {
        if (updates != null) {
            updates.interrupt();
            updates = null;
        }
        if (listener == null) {
            return;
        }
        final long millis = 1000L * (interval == -1 ? DEFAULT_INTERVAL : interval);
        updates = new Thread(new Runnable() {
            public void run() {
                try {
                    for (int i = 0; !Thread.currentThread().isInterrupted(); i = (i + 1) % lines.size()) {
                        Thread.sleep(millis);
                        listener.locationUpdated(LocationProvider.this, parse(lines.get(i)));
                    }
                } catch (InterruptedException e) {
                }
            }
        });
        updates.start();
    }

    /** Nothing is pending here: the stand-in has no one-shot location requests. */
    public void reset() {
    }

    static Location parse(String line) {
        try {
            StringTokenizer t = new StringTokenizer(line);
            double latitude = Double.parseDouble(t.nextToken());
            double longitude = Double.parseDouble(t.nextToken());
            float altitude = t.hasMoreTokens() ? Float.parseFloat(t.nextToken()) : Float.NaN;
            return new Location(new QualifiedCoordinates(latitude, longitude, altitude), null);
        } catch (RuntimeException e) {
            return new Location(null, "bad position line: " + line);
        }
    }
}
