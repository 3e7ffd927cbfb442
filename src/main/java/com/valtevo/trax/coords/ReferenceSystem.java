package com.valtevo.trax.coords;

import com.valtevo.trax.geo.GeoPoint;

/**
 * Abstract superclass for all implementations of distance
 * computations between coordinates.
 * Does nothing on its own.
 *
 */
public abstract class ReferenceSystem {

    /**
     * Singleton factory for coordinate system implementations.
     * @param id the system id
     * @return the coordinate system; a RuntimeException is thrown for an unknown id
     */
    public static ReferenceSystem forId(final byte id) {
        // Only id 1 is known, and it maps to the shared planar instance. Every other id, including
        // 0 and negative values, throws. A new system needs its own case here.
        switch (id) {
            case  1: return PlanarCoordinateSystem.getInstance();
            default: throw new RuntimeException("unknown coordinate system id: " + id);
        }
    }

    /**
     * Calculates distance between points.
     * Valid only within the same coordinate reference system.
     *
     * @param p1 first point
     * @param p2 second point
     * @return the distance
     */
    public abstract double distance(final GeoPoint p1, final GeoPoint p2);
}
