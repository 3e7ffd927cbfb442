package com.valtevo.trax.coords;

/**
 * A point on a plane, used by {@link PlanarCoordinateSystem} for distances.
 */
public final class PlanarPoint {

    private final double x;
    private final double y;

    public PlanarPoint(final double x, final double y) {
        this.x = x;
        this.y = y;
    }

    /** @return the Euclidean distance to p */
    public final double distanceTo(final PlanarPoint p) {
        final double dx = x - p.x;
        final double dy = y - p.y;
        return Math.sqrt(dx * dx + dy * dy);
    }
}
