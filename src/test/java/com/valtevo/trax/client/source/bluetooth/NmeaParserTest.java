/*
 * Checks NmeaParser in two ways: its private parseCoordinate, reached by reflection, on accepted
 * and rejected coordinate strings, and its parse loop on whole sentences. For the loop, lastFix
 * builds a TraxSession whose LocationSource only keeps the SubscriptionManager it is handed. It
 * then runs parseLoop on its own thread over an in-memory stream and waits for the message that
 * the closing bad sentence logs. Last, it reads the stored position from the manager's snapshot.
 * The Logger sink and the default time zone are global, so both are restored in finally blocks.
 */
package com.valtevo.trax.client.source.bluetooth;

import com.valtevo.trax.client.SubscriptionManager;
import com.valtevo.trax.client.TraxSession;
import com.valtevo.trax.client.source.LocationSource;
import com.valtevo.trax.job.PositionFix;
import com.valtevo.trax.logging.ConsoleLogger;
import com.valtevo.trax.logging.LogSink;
import com.valtevo.trax.logging.Logger;
import com.valtevo.trax.message.PositionsResponse;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;

/** $GPRMC lines become fixes with their coordinates and dates; the coordinate forms */
public class NmeaParserTest {

    /**
     * Reflection reaches the private static method. Unwrapping InvocationTargetException lets
     * callers catch the parser's own IllegalArgumentException rather than the reflective wrapper.
     */
    private static double coordinate(String text) throws Exception {
        Method parse = NmeaParser.class.getDeclaredMethod("parseCoordinate", String.class);
        parse.setAccessible(true);
        try {
            return ((Double) parse.invoke(null, text)).doubleValue();
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void coordinatesInBothFormsAndTheRejectedOnes() throws Exception {
        // Degrees and decimal minutes: 49 + 16.45 / 60 = 49.274167.
        assertEquals(49.274167, coordinate("49:16.45"), 1e-6);
        // Degrees, minutes and seconds: 5 + 14 / 60 + 1.2 / 3600 = 5.233667.
        assertEquals(5.233667, coordinate("5:14:01.2"), 1e-6);
        // The sign covers the whole value: -(5 + 30 / 60) = -5.5, not -5 + 0.5.
        assertEquals(-5.5, coordinate("-5:30"), 1e-9);
        // Every entry must throw IllegalArgumentException. The list covers one-digit minute or
        // second fields, too many decimals, a trailing hemisphere letter, the raw form without a
        // colon, a leading zero on the degrees, 180 degrees, minutes or seconds of 60, and a
        // non-digit.
        String[] rejected = { "1:2", "49:16.45N", "4916.45", "09:10.00", "180:00.00", "49:6.450", "49:16.123456",
                "49:60.00", "5:1", "5:60:00", "5:14:6.2", "5:14:01.2345", "5:14:60", "5:1a:00" };
        for (int i = 0; i < rejected.length; i++) {
            try {
                coordinate(rejected[i]);
                // fail throws AssertionError, which the catch below does not take, so an accepted
                // string fails the test.
                fail(rejected[i] + " accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    /** parses the lines, which end with a bad one, and gives the last fix the manager holds */
    private static PositionFix lastFix(String lines) throws Exception {
        final SubscriptionManager[] manager = new SubscriptionManager[1];
        // The session itself is dropped. The test relies on it passing its SubscriptionManager to
        // the source's setSink before the constructor returns, since manager[0] is used right
        // after.
        new TraxSession("app", "user", () -> new LocationSource() {
            public void setSink(SubscriptionManager sink) {
                manager[0] = sink;
            }

            public void run() {
            }

            public void stop() {
            }
        });
        // The list is copy-on-write because the parser thread appends to it while this thread
        // polls it with contains.
        final List<String> log = new CopyOnWriteArrayList<String>();
        Logger.setSink(new LogSink() {
            public void log(String msg) {
                log.add(msg);
            }

            public void log(String msg, Throwable t) {
                log.add(msg);
            }
        });
        NmeaParser parser = new NmeaParser(new ByteArrayInputStream(lines.getBytes()));
        parser.setSink(manager[0]);
        Thread loop = new Thread(() -> {
            try {
                parser.parseLoop();
            } catch (Exception e) {
            }
        });
        loop.start();
        // The loop polls every 100 ms for up to 40 rounds, about 4 seconds, before giving up.
        try {
            // lines are taken as they come, not one each two seconds
            for (int i = 0; i < 40 && !log.contains("No GPS Signal! Exception"); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Stopping the parser and restoring the console sink happen even after a timeout, so
            // later tests get the default logger.
            parser.stop();
            Logger.setSink(new ConsoleLogger());
        }
        assertTrue(log.toString(), log.contains("No GPS Signal! Exception"));
        // The snapshot must be a PositionsResponse; element 0 of its positions is taken as the fix
        // the parser stored.
        return ((PositionsResponse) manager[0].snapshot()).getPositions()[0];
    }

    @Test
    public void gprmcLinesGiveFixesAndBadOnesAreLogged() throws Exception {
        // Moving the default zone to GMT+02:00 shows that the parsed time does not depend on it.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
        PositionFix fix;
        try {
            // The short $GPRMC sentence at the end is the bad one; its log message ends the wait
            // in lastFix.
            fix = lastFix("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\n"
                    + "$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,230326,003.1,W*6A\n"
                    + "$GPRMC,123519,A\n");
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(fix.isValid());
        // X holds latitude: 4807.038 is 48 degrees and 7.038 minutes, and 48 + 7.038 / 60 =
        // 48.1173.
        assertEquals(48.1173, fix.getPoint().getX(), 1e-6);
        // Y holds longitude: 01131.000 gives 11 + 31 / 60 = 11.516667.
        assertEquals(11.516667, fix.getPoint().getY(), 1e-6);
        // the time is UTC, whatever the phone's zone
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // A GMT calendar reads the instant back in UTC. Its fields must match the hhmmss time
        // field and the ddmmyy date field, with the year widened to four digits and zero
        // milliseconds.
        date.setTime(fix.getDate());
        assertEquals(2026, date.get(Calendar.YEAR));
        assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
        assertEquals(23, date.get(Calendar.DAY_OF_MONTH));
        assertEquals(12, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(35, date.get(Calendar.MINUTE));
        assertEquals(19, date.get(Calendar.SECOND));
        assertEquals(0, date.get(Calendar.MILLISECOND));
    }

    @Test
    public void southAndWestAreNegativeAndZeroDegreesParse() throws Exception {
        // Zero degrees with south and west: 0007.038 S gives -(7.038 / 60) = -0.1173, and
        // 00031.000 W gives -(31 / 60) = -0.516667.
        PositionFix fix = lastFix("$GPRMC,123519,A,0007.038,S,00031.000,W,022.4,084.4,230326,003.1,W*6A\n"
                + "$GPRMC,123519,A\n");
        assertEquals(-0.1173, fix.getPoint().getX(), 1e-6);
        assertEquals(-0.516667, fix.getPoint().getY(), 1e-6);
    }
}
