package com.valtevo.trax.client.source.bluetooth;

import com.valtevo.trax.client.SubscriptionManager;
import com.valtevo.trax.geo.GeoPoint;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.protocol.PduCodec;
import com.valtevo.trax.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * This class is a wrapper for reading the NMEA-encoded output from a GPS
 * device.
 * <p/>
 */
public final class NmeaParser {
    /**
     * Cleared by stop(), or at the start of parseLoop() when there is no input stream.
     */
    private volatile boolean running = true;
    private InputStream input;
    private SubscriptionManager sink;

    private String time;

    private String latitude;

    private String longitude;

    private String date;

    public NmeaParser() {
    }

    public NmeaParser(InputStream in) {
        this.input = in;
    }

    public void setSink(SubscriptionManager s) {
        this.sink = s;
    }

    /**
     * Makes parseLoop() end after its current line and closes the stream. input is set to null
     * only if the close succeeds.
     */
    public void stop() {
        this.running = false;
        if (input != null) {
            try {
                this.input.close();
                this.input = null;
            } catch (IOException e) {
            }
        }
    }

    public void parseLoop() throws IOException {
        Logger.logAt(2, "Parsing NMEA...");
        // With no stream the loop never runs and nothing is closed.
        if (this.input == null) {
            running = false;
            Logger.logAt(6, "Parsing NMEA...");
        }
        while (this.running) {
            String nmeaSentence = PduCodec.readLine(this.input);
            try {
                // Pauses 2 seconds once no more input is waiting, so the lines that came meanwhile
                // are all taken before the next pause and none pile up.
                if (this.input.available() == 0) {
                    Thread.sleep(2000);
                }
            } catch (InterruptedException e) {
            }
            // A null line is skipped and reading continues.
            if (nmeaSentence != null) {
                // Only $GPRMC sentences are parsed; all other lines are read and dropped.
                if (nmeaSentence.startsWith("$GPRMC")) {
                    try {
                        // Drops the sentence name. Each later step cuts one field at the next
                        // comma; if no comma is left, i becomes 0, substring(0, -1) throws, and
                        // the catch below logs it.
                        String headRemoved = nmeaSentence.substring(nmeaSentence.indexOf(",") + 1, nmeaSentence.length());

                        // time
                        int i = headRemoved.indexOf(",") + 1;
                        // hhmmss, optionally followed by decimals; only the first six characters
                        // are used below.
                        time = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());

                        // status
                        i = headRemoved.indexOf(",") + 1;
                        String temp = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());
                        // A (active) is a valid fix, V (void) is not.
                        boolean valid = temp.equals("A");

                        // latitude (e.g. 4916.45,N)
                        i = headRemoved.indexOf(",") + 1;
                        latitude = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());
                        // Degrees are everything before the two digits in front of the point:
                        // 4916.45 becomes 49:16.45.
                        String degrees = latitude.substring(0, latitude.indexOf(".") - 2);
                        String minutes = latitude.substring(latitude.indexOf(".") - 2, latitude.length());
                        latitude = degrees.concat(":").concat(minutes);
                        // parseCoordinate rejects degrees with a leading zero, so e.g. 007:12.34
                        // must become 7:12.34, and 00:12.34 must become 0:12.34.
                        while (latitude.startsWith("0") && latitude.charAt(1) != ':') {
                            latitude = latitude.substring(1, latitude.length());
                        }

                        // 0/1 (North/South)
                        i = headRemoved.indexOf(",") + 1;
                        temp = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());
                        // South is negative, as parseCoordinate expects it.
                        if (temp.equals("S")) {
                            latitude = "-".concat(latitude);
                        }

                        // longitude (e.g. 12311.12,W)
                        i = headRemoved.indexOf(",") + 1;
                        longitude = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());
                        // Same split as for latitude: 12311.12 becomes 123:11.12.
                        degrees = longitude.substring(0, longitude.indexOf(".") - 2);
                        minutes = longitude.substring(longitude.indexOf(".") - 2, longitude.length());
                        longitude = degrees.concat(":").concat(minutes);
                        while (longitude.startsWith("0") && longitude.charAt(1) != ':') {
                            longitude = longitude.substring(1, longitude.length());
                        }

                        // 0/1 (East/West)
                        i = headRemoved.indexOf(",") + 1;
                        temp = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());
                        // West is negative, as parseCoordinate expects it.
                        if (temp.equals("W")) {
                            longitude = "-".concat(longitude);
                        }

                        // speed over ground in knots
                        i = headRemoved.indexOf(",") + 1;
                        temp = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());

                        // track angle in degrees
                        i = headRemoved.indexOf(",") + 1;
                        temp = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());

                        // date
                        i = headRemoved.indexOf(",") + 1;
                        date = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());

                        // Magnetic Variation, degrees
                        i = headRemoved.indexOf(",") + 3;
                        temp = headRemoved.substring(0, i - 1);
                        headRemoved = headRemoved.substring(i, headRemoved.length());

                        // build JMEDate
                        int year = Integer.parseInt("20" + date.substring(4, 6));
                        int month = Integer.parseInt(date.substring(2, 4));
                        int day = Integer.parseInt(date.substring(0, 2));
                        // e.g. a time of 123519 gives 12:35:19.
                        int hour = Integer.parseInt(time.substring(0, 2));
                        int minute = Integer.parseInt(time.substring(2, 4));
                        int second = Integer.parseInt(time.substring(4, 6));

                        // The time and date are UTC; milliseconds are 0.
                        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                        cal.set(Calendar.MILLISECOND, 0);
                        cal.set(Calendar.YEAR, year);
                        // Calendar months are 0-based.
                        cal.set(Calendar.MONTH, month - 1);
                        cal.set(Calendar.DAY_OF_MONTH, day);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, second);

                        // build coordinate
                        double lat = parseCoordinate(latitude);
                        // e.g. 49:16.45 gives 49 + 16.45 / 60 = 49.274167.
                        double lon = parseCoordinate(longitude);
                        PositionFix pf = new PositionFix();
                        pf.setDate(cal.getTime());
                        pf.setPoint(new GeoPoint(lat, lon, 0.0F));
                        pf.setRefSystem((byte) 1);
                        pf.setValid(valid);
                        pf.setQuality((byte) 0);

                        // notify
                        if (sink != null) {
                            sink.onPosition(pf);
                        }
                    } catch (Exception ex) {
                        // a part of output is invalid/does not exist.
                        Logger.logAt(6, "No GPS Signal! Exception");
                    }
                }
            }
        }

        // If stop() closed the stream successfully, input is already null and nothing is closed
        // again.
        if (input != null) {
            input.close();
        }
    }

    /**
     * Calculates a coordinate in the decimal format from an input of the form
     * "5:14:01.2" or "5:14.02". Positions west or south of the zero meridian
     * are expected as negative values.
     *
     * @throws IllegalArgumentException
     *             exception to be trown whenever the input String is not in the
     *             expected format
     * @return a decimal latitude or longitude value
     */
    private static double parseCoordinate(String coordStr) {
        try {
            // This NullPointerException is not caught below and reaches the caller as it is.
            if (coordStr == null) throw new NullPointerException("Bad coordinate string (null)");

            coordStr = coordStr.trim();

            // Check length and last character
            if (coordStr.length() < 4) throw new IllegalArgumentException("Bad coordinate string (len < 4)");

            // Must end in a digit, so a trailing letter such as a hemisphere is rejected.
            char last = coordStr.charAt(coordStr.length() - 1);
            if (last < '0' || last > '9') throw new IllegalArgumentException("Bad coordinate string (must end with digit)");

            // Look for the ":"s
            int firstColon = coordStr.indexOf(':');
            // firstColon < 1 covers both a missing colon (-1) and a leading colon (0).
            if (firstColon < 1) throw new IllegalArgumentException("Bad coordinate string (no ':')");

            // Disallow coordinate strings like "09:10:45", "000:10:50"
            if ((firstColon > 1 && coordStr.charAt(0) == '0') || (firstColon > 2 && coordStr.charAt(0) == '-' && coordStr.charAt(1) == '0'))
                throw new IllegalArgumentException("Bad coordinate string (must not start with 0)");

            // Get the degrees part of the coordinate
            int deg = Integer.parseInt(coordStr.substring(0, firstColon));
            // Checked before the sign is handled, so -180 passes here but 180 does not.
            if (deg >= 180 || deg < -180) throw new IllegalArgumentException("Bad coordinate string (degrees out of range)");
            boolean negative = false;
            // The sign is applied after the minutes are added, e.g. -5:30 gives -(5 + 30/60) =
            // -5.5.
            if (coordStr.startsWith("-")) {
                negative = true;
                deg = -deg;
            }

            // Get the minutes part of the coordinate
            // See if this is of the "N45:12.1234" form
            boolean decimalMinutes = false;
            int nextColon = coordStr.indexOf(':', firstColon + 1);
            // No second colon means degrees and decimal minutes, e.g. 49:16.45.
            if (nextColon < 1) {
                decimalMinutes = true;
                nextColon = coordStr.length();
            }

            double result = 0d;
            double minutes = 0;
            if (decimalMinutes) {
                // Get the minutes
                String minutesStr = coordStr.substring(firstColon + 1, coordStr.length());

                char cf = minutesStr.charAt(0);
                if (cf < '0' || cf > '9') throw new IllegalArgumentException("Bad coordinate string (mins must start with two digits)");
                cf = minutesStr.charAt(1);
                if (cf < '0' || cf > '9') throw new IllegalArgumentException("Bad coordinate string (mins must start with two digits)");

                // Disallow more than 5 decimals in the decimal minutes value
                if (minutesStr.length() > 8) throw new IllegalArgumentException("Bad coordinate string (mins can't have more than five decimals)");
                // At most 8 characters: two digits, a point and up to five decimals.
                minutes = Double.parseDouble(minutesStr);
                if (minutes >= 60d || minutes < 0) throw new IllegalArgumentException("Bad coordinate string");
                // Calculate the result
                result = (double) deg + (minutes / 60d);
                // e.g. 49:16.45 gives 49.274167 before the sign is applied.
                result = negative ? -result : result;
                if (result >= 180d || result < -180) throw new IllegalArgumentException("Bad coordinate string");
                return result;

            } else {
                // Do we have enough characters for the minutes? (2)
                if (nextColon - (firstColon + 1) < 2) throw new IllegalArgumentException("Bad coordinate string (mins must have two digits)");

                // Get the minutes
                String minutesStr = coordStr.substring(firstColon + 1, nextColon);
                char cf = minutesStr.charAt(0);
                if (cf < '0' || cf > '9') throw new IllegalArgumentException("Bad coordinate string (mins must start with two digits)");
                cf = minutesStr.charAt(1);
                if (cf < '0' || cf > '9') throw new IllegalArgumentException("Bad coordinate string (mins must start with two digits)");

                // Parse as an int, should fail if any garbage
                int iMins = Integer.parseInt(minutesStr);
                // Minutes must be whole in this form; fractions go into the seconds.
                if (iMins > 59 || iMins < 0) throw new IllegalArgumentException("Bad coordinate string (mins out of range)");

                // Do we have seconds?
                double seconds = 0d;
                if (nextColon != coordStr.length()) {
                    // Get and parse the seconds
                    String secondsStr = coordStr.substring(nextColon + 1, coordStr.length());
                    // Check first two digits, disallow ",2"
                    char cs = secondsStr.charAt(0);
                    if (cs < '0' || cs > '9') throw new IllegalArgumentException("Bad coordinate string (secs must start with two digits)");

                    cs = secondsStr.charAt(1);
                    if (cs < '0' || cs > '9') throw new IllegalArgumentException("Bad coordinate string (secs must start with two digits)");

                    // Disallow more than 3 decimals in the seconds value
                    if (secondsStr.length() > 6) throw new IllegalArgumentException("Bad coordinate string (secs can't have more than three decimals)");
                    // At most 6 characters: two digits, a point and up to three decimals.
                    seconds = Double.parseDouble(secondsStr);
                    if (seconds >= 60d || seconds < 0) throw new IllegalArgumentException("Bad coordinate string (secs out of range)");

                }
                // e.g. 5:14:01.2 gives 5 + 14/60 + 1.2/3600 = 5.233667.
                result = (double) deg + ((double) iMins / 60d) + (seconds / 3600d);
                result = negative ? -result : result;
                if (result >= 180d || result < -180) throw new IllegalArgumentException("Bad coordinate string (result out of range)");
                return result;
            }
        } catch (NumberFormatException nfe) {
            // Any NumberFormatException from the parses is reported as an IllegalArgumentException
            // without the original cause.
            throw new IllegalArgumentException("Bad decimal number format");
        }
    }
}
