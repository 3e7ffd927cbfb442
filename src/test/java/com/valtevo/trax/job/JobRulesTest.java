/*
 * Exercises the trigger rules of DistanceJob, PeriodicJob and ZoneJob, and how CircularZoneTrigger
 * sorts a point by its distance from the centre. The helpers build fixes that carry only a point,
 * and zones centred on the origin.
 */
package com.valtevo.trax.job;

import com.valtevo.trax.coords.ReferenceSystem;
import com.valtevo.trax.geo.GeoPoint;

import org.junit.Test;

import static org.junit.Assert.*;

/** the rules of the jobs and the zone trigger */
public class JobRulesTest {

    private static PositionFix at(double x, double y) {
        PositionFix fix = new PositionFix();
        fix.setPoint(new GeoPoint(x, y, 0));
        return fix;
    }

    private static CircularZoneTrigger zone(int inner, int outer) {
        CircularZoneTrigger zone = new CircularZoneTrigger();
        zone.setCenter(new GeoPoint(0, 0, 0));
        zone.setInnerRadius(inner);
        zone.setOuterRadius(outer);
        return zone;
    }

    @Test
    public void distanceJobMovesItsReferenceOnlyOnATrigger() {
        // Traced with distance 100. The first fix triggers. 60 is under 100 from the reference at
        // 0. 120 triggers and becomes the new reference. 180 is then only 60 away. Had the
        // reference moved on every fix, 120 would not have triggered.
        DistanceJob job = new DistanceJob();
        job.setDistance(100);
        assertTrue(job.checkTrigger(at(0, 0)));
        assertFalse(job.checkTrigger(at(60, 0)));
        assertTrue(job.checkTrigger(at(120, 0)));
        assertFalse(job.checkTrigger(at(180, 0)));
    }

    @Test
    public void periodicJobFiresFirstThenWaitsItsPeriod() {
        PeriodicJob job = new PeriodicJob();
        job.setMillis(60000);
        assertTrue(job.checkTrigger(at(0, 0)));
        assertFalse(job.checkTrigger(at(0, 0)));
        // With a period of 0, the next check triggers at once, right after the previous trigger.
        job.setMillis(0);
        assertTrue(job.checkTrigger(at(0, 0)));
    }

    @Test
    public void circularZoneClassifiesByTruncatedDistance() {
        ReferenceSystem planar = ReferenceSystem.forId((byte) 1);
        CircularZoneTrigger zone = zone(10, 100);
        // Traced with radii 10 and 100. Distance 5 is inside (1) and exactly 10 is between (0).
        // 100.7 truncates to 100 and stays between, while 101.5 truncates to 101 and is outside
        // (2).
        assertEquals(1, zone.classify(planar, new GeoPoint(3, 4, 0)));
        assertEquals(0, zone.classify(planar, new GeoPoint(10, 0, 0)));
        assertEquals(0, zone.classify(planar, new GeoPoint(100.7, 0, 0)));
        assertEquals(2, zone.classify(planar, new GeoPoint(0, 101.5, 0)));
        try {
            ReferenceSystem.forId((byte) 2);
            fail("unknown reference system");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void zoneJobTriggersOnCrossingsItsModeAllows() {
        ZoneJob job = new ZoneJob();
        job.setZone(zone(10, 100));
        job.setMode((byte) 1);
        assertFalse("leaving is masked out", job.checkTrigger(at(200, 0)));
        assertFalse("between the radii keeps the state", job.checkTrigger(at(50, 0)));
        assertTrue("entering", job.checkTrigger(at(1, 0)));
        assertFalse("still inside", job.checkTrigger(at(2, 0)));
        job.checkTrigger(at(200, 0));
        assertTrue("entering again", job.checkTrigger(at(1, 0)));

        // Trigger policy 0 is traced as firing on the first entry only: neither leaving nor
        // entering again triggers afterwards.
        ZoneJob once = new ZoneJob();
        once.setZone(zone(10, 100));
        once.setTriggerPolicy((byte) 0);
        assertTrue(once.checkTrigger(at(1, 0)));
        assertFalse(once.checkTrigger(at(200, 0)));
        assertFalse(once.checkTrigger(at(1, 0)));
    }
}
