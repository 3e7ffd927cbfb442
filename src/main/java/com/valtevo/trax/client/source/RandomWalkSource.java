package com.valtevo.trax.client.source;

import com.valtevo.trax.geo.GeoPoint;

import java.util.Random;

/**
 * Simulated source that walks in equal steps towards random targets inside a
 * bounding box and pauses for a random time once a target is reached.
 */
public final class RandomWalkSource extends PollingSource {

    private int minIntervalMs;
    private int maxIntervalMs;
    private GeoPoint start, target;
    private int totalSteps, stepCount = 0;
    private double minX, maxX, minY, maxY;
    private double stepX, stepY;
    private Random random = new Random();
    private long nextRetargetTime = -1;

    /**
     * @param minX          lower bound of the x range
     * @param maxX          upper bound of the x range
     * @param minY          lower bound of the y range
     * @param maxY          upper bound of the y range
     * @param start         starting position
     * @param steps         number of steps to reach a target
     * @param minIntervalMs minimum pause at a target
     * @param maxIntervalMs maximum pause at a target
     */
    public RandomWalkSource(double minX, double maxX, double minY,
                            double maxY, GeoPoint start, int steps, int minIntervalMs,
                            int maxIntervalMs) {
        super();
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
        this.start = start;
        this.totalSteps = steps;
        this.maxIntervalMs = maxIntervalMs;
        this.minIntervalMs = minIntervalMs;

        // Needs start and totalSteps set first; a steps value of 0 makes the step Infinity or NaN.
        pickNewTarget();
    }

    @Override
    protected final GeoPoint currentPosition() {
        // While pausing at a reached target, the same position is returned on every call.
        if (nextRetargetTime > System.currentTimeMillis()) {
            return start;
        }
        // Once totalSteps steps are done, a new target is picked and a pause of minIntervalMs plus
        // a random part below maxIntervalMs - minIntervalMs begins, e.g. 2000 + [0, 18000) ms.
        // maxIntervalMs must exceed minIntervalMs, or nextInt throws.
        if (stepCount >= totalSteps) {
            pickNewTarget();
            nextRetargetTime = System.currentTimeMillis() + minIntervalMs
                    + random.nextInt(maxIntervalMs - minIntervalMs);
        }
        // A step is taken even on the call that starts a pause, so the first step of the new leg
        // comes before the pause.
        double newX = start.getX() + stepX;
        double newY = start.getY() + stepY;

        start = new GeoPoint(newX, newY, 0);
        stepCount++;

        return start;
    }

    /**
     * Picks a random target inside the bounds and computes the step towards it.
     */
    private void pickNewTarget() {
        int targetXInPerc = random.nextInt(100);
        int targetYInPerc = random.nextInt(100);

        // Targets lie on a 1% grid from the minimum up to 99% of the range, e.g. 0..10 with 37
        // gives 3.7.
        double targetX = minX + (maxX - minX) / 100.0 * targetXInPerc;
        double targetY = minY + (maxY - minY) / 100.0 * targetYInPerc;
        target = new GeoPoint(targetX, targetY, 0);

        // Equal steps, so after totalSteps steps the position lands on the target.
        stepX = (target.getX() - start.getX()) / totalSteps;
        stepY = (target.getY() - start.getY()) / totalSteps;

        stepCount = 0;
    }
}
