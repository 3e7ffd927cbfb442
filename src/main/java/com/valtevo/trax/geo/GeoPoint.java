package com.valtevo.trax.geo;

import com.valtevo.trax.protocol.Message;
import com.valtevo.trax.protocol.MessageStream;

import java.io.IOException;

/**
 * A point in a coordinate reference system. Not specific to
 * any system: x, y and z have no restrictive meaning.
 * See {@link com.valtevo.trax.coords.PlanarCoordinateSystem PlanarCoordinateSystem} for an implementation
 * which uses Cartesian coordinates.
 *
 */
public final class GeoPoint implements Message {

    /**
     * The no-argument constructor leaves all three coordinates at 0 until the setters are called.
     */
    private double x;
    private double y;
    /**
     * z is a float while x and y are doubles. Planar distance ignores z.
     */
    private float z;

    public final double getX() {
        return x;
    }

    public final double getY() {
        return y;
    }

    public final float getZ() {
        return z;
    }

    /**
     * Creates a new uninitialized GeoPoint.
     * Coordinates can be set through {@link com.valtevo.trax.geo.GeoPoint#setX setX},
     * {@link com.valtevo.trax.geo.GeoPoint#setY setY} and {@link com.valtevo.trax.geo.GeoPoint#setZ setZ}.
     *
     */
    public GeoPoint(){}

    /**
     * Creates a new point at the specified location.
     *
     * @param x first coordinate
     * @param y second coordinate
     * @param z third coordinate
     */
    public GeoPoint(final double x, final double y, final float z){
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final String toString(){
        // For example, the point (1, 2, 3) prints as "x: 1.0 y: 2.0 z: 3.0".
        return "x: " + x + " y: " + y + " z: " + z;
    }

    /**
     * Hands this point to the stream's write method, which does the encoding.
     */
    public final void write(final MessageStream out) throws IOException{
        out.write(this);
    }

    public final void setX(final double x) {
        this.x = x;
    }

    public final void setY(final double y) {
        this.y = y;
    }

    public final void setZ(final float z) {
        this.z = z;
    }
}
