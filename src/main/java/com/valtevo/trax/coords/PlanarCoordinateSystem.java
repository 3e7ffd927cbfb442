package com.valtevo.trax.coords;

import com.valtevo.trax.geo.GeoPoint;

/**
 * Cartesian flat coordinates.
 * @see PlanarPoint
 */
public final class PlanarCoordinateSystem extends ReferenceSystem {

    /** System singleton. */
    private static final PlanarCoordinateSystem instance = new PlanarCoordinateSystem();

    /**
     * @return The singleton instance of this class.
     */
    public static PlanarCoordinateSystem getInstance() {
        // Created when the class loads, and shared by every caller.
        return instance;
    }

    /**
     * Computes the geometric distance between two points on a plane.
     * @param p1 first point
     * @param p2 second point
     * @return the cartesian distance
     */
    public final double distance(final GeoPoint p1, final GeoPoint p2) {
        // Only x and y are used, so z is ignored. Two points that differ only in z are at distance
        // 0.
        return new PlanarPoint(p1.getX(), p1.getY()).distanceTo(new PlanarPoint(p2.getX(), p2.getY()));
    }
}
