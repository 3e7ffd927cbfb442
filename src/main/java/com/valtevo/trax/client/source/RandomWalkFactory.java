/*
 * Creates random-walk sources that start at a random point in the box. Each axis takes a whole
 * percentage from 0 to 99 of its range, so a start never lies on the max edge. Every source gets
 * the same bounds and step count, a pause of 2 to 20 seconds at each target, and a one-second send
 * interval.
 */
package com.valtevo.trax.client.source;

import com.valtevo.trax.geo.GeoPoint;

import java.util.Random;

public final class RandomWalkFactory implements SourceFactory {

    private double minX, maxX, minY, maxY;

    private int steps;

    private Random random = new Random();
    private int sendIntervalMs = 1 * 1000;
    private int maxIntervalMs;
    private int minIntervalMs;


    public RandomWalkFactory(double minX, double maxX, double minY,
                             double maxY, int steps, int sendIntervalMs, int minIntervalMs,
                             int maxIntervalMs) {
        super();
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;

        this.steps = steps;
        // the interval arguments are ignored; fixed values are used
        this.maxIntervalMs = 20 * 1000;
        this.minIntervalMs = 2 * 1000;
        this.sendIntervalMs = 1 * 1000;

    }

    public LocationSource createSource() {
        int startXInPerc = random.nextInt(100);
        int startYInPerc = random.nextInt(100);

        // With minX 10, maxX 20 and 37 percent, startX is 10 + 0.1 * 37 = 13.7.
        double startX = minX + (maxX - minX) / 100.0 * startXInPerc;
        double startY = minY + (maxY - minY) / 100.0 * startYInPerc;
        GeoPoint pos = new GeoPoint(startX, startY, 0);

        RandomWalkSource source = new RandomWalkSource(minX, maxX, minY, maxY,
                pos, steps, minIntervalMs, maxIntervalMs);
        source.setInterval(sendIntervalMs);

        return source;
    }
}
