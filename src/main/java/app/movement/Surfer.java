/*
 * Holds the shared context for one set of movement simulations: our state, the field, the waves,
 * the random source and the point to orbit, which is the given surf point or the field center. The
 * constructor fixes the center and picks the most imminent wave once, so nearestWave does not
 * follow later changes to the list. Callers rank simulated paths with simulatedDistance, choose
 * close-range behaviour through isCloseRange, and build Orbit drivers whose radius and direction
 * come from our distance and lateral motion.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.e.aim.Candidate;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Wave-surf context: picks the most imminent wave, decides close-range
 * vs orbit mode, holds the maximum displacement, and creates orbit drivers.
 */
public final class Surfer {

    /**
     * Close-range threshold; only applies while the tick count is below closeRangeTicks.
     */
    static final double closeRange = ExperimentSwitches.getDouble("move.closeRange", 300.0D);
    static final long closeRangeTicks = ExperimentSwitches.getInt("move.closeRangeUntil", 100);

    /* Shared context for all simulations in one move() call. */
    public final RobotState me;
    public final Battlefield field;
    public final boolean fixedCenter;
    public final List waves;
    public final Candidate nearestWave;       /** wave with the lowest remaining time; null if none */
    public final Random random;
    public final double centerX, centerY;     /** the given point when fixedCenter is true, else the field center */
    public final double maxDisplacement;
    /**
     * Starts as the shared immutable empty list, so callers must assign a new list rather than add
     * to it.
     */
    public List pendingWaves = Collections.emptyList();

    public Surfer(RobotState me, Battlefield field, boolean fixedCenter, double surfX, double surfY,
                  List waves, Random random, double maxDisplacement) {
        this.maxDisplacement = maxDisplacement;
        this.me = me;
        this.field = field;
        this.fixedCenter = fixedCenter;
        // With fixedCenter false the surf point is ignored; e.g. an 800 by 600 field centers on
        // (400, 300).
        this.centerX = fixedCenter ? surfX : field.getWidth() / 2.0D;
        this.centerY = fixedCenter ? surfY : field.getHeight() / 2.0D;
        this.waves = waves;
        this.nearestWave = findNearestWave(me, waves);
        this.random = random;
    }

    /**
     * Pick the wave whose front needs the least time to pass the robot;
     * waves that already passed are skipped.
     */
    static Candidate findNearestWave(RobotState me, List waves) {
        Candidate nearest = null;
        double bestFrac = Double.POSITIVE_INFINITY;
        for (Iterator it = waves.iterator(); it.hasNext();) {
            Candidate wave = (Candidate) it.next();
            double dist = me.distanceTo(wave.originX(), wave.originY());
            // The distance the wave front still has to cover to pass us by StopCondition.diagonal; a
            // negative value means it has already passed.
            double remaining = dist + StopCondition.diagonal - wave.distanceAt(me.time);
            if (remaining < 0D) continue;
            // Dividing by the wave speed gives ticks until passing, e.g. 110 px at speed 11 gives
            // 10. A zero speed gives an infinite or NaN ratio that never beats bestFrac, and ties
            // keep the earlier wave.
            double frac = remaining / wave.speed();
            if (frac < bestFrac) {
                bestFrac = frac;
                nearest = wave;
            }
        }
        return nearest;
    }

    /**
     * Moves a point from (centerX, centerY) toward each path sample, by at most
     * maxDisplacement per step while staying 36 px back.
     * Returns the distance from that point to the path's final position.
     */
    public double simulatedDistance(Path sim) {
        // The displaced point starts at the center and chases the samples from index 1 on; each
        // step moves it at most maxDisplacement toward the sample and stops 36 px short. E.g.
        // center (400,300), sample (500,300), maxDisplacement 10: dist 100 and step min(10, 64) =
        // 10, so the point moves to (410,300).
        double displaceX = centerX;
        double displaceY = centerY;
        int lastIndex = sim.count() - 1;
        // Without a positive displacement the result is simply the distance from the center to the
        // final sample.
        if (maxDisplacement > 0D) {
            for (int index = 1; index <= lastIndex; index++) {
                double dx = sim.xAt(index) - displaceX;
                double dy = sim.yAt(index) - displaceY;
                double dist = Math.sqrt(dx * dx + dy * dy);
                double step = Math.min(maxDisplacement, Math.max(0D, dist - 36D));
                // Skips the division when the point already sits on the sample.
                if (dist > 0D) {
                    displaceX += dx / dist * step;
                    displaceY += dy / dist * step;
                }
            }
        }
        return Math.hypot(sim.xAt(lastIndex) - displaceX, sim.yAt(lastIndex) - displaceY);
    }

    public boolean isCloseRange() {
        // Only a fixed center can give close range, and only while me.time is below
        // closeRangeTicks and we are within closeRange of it; a closeRange of 0 or less turns this
        // off.
        return fixedCenter
            && closeRange > 0D
            && me.time < closeRangeTicks
            && me.distanceTo(centerX, centerY) < closeRange;
    }

    /** Distance to (qx, qy), clamped to [300, 600]. */
    public double clampedRangeTo(double qx, double qy) {
        // E.g. 150 becomes 300 and 900 becomes 600.
        return Math.max(300.0D, Math.min(600.0D, me.distanceTo(qx, qy)));
    }

    public Driver createOrbit(int direction) {
        // Orbits at speed 8 with the default smoothing, at our current distance from the center
        // limited to 300-600.
        return new Orbit(centerX, centerY, direction, 8.0D, clampedRangeTo(centerX, centerY), field);
    }

    /** 1 or -1 from the sign of our lateral velocity around the center; random when it is zero. */
    public int orbitDirection() {
        // Bearing from the center to us; velocity times the sine of heading minus that bearing is
        // our speed across the line to the center.
        double absoluteBearing = StrictMath.atan2(me.x - centerX, me.y - centerY);
        double headingDelta = me.velocity * StrictMath.sin(me.heading - absoluteBearing);
        // Exactly zero, when stopped or moving straight along that line, draws one random value.
        // Otherwise the sign decides, and positive gives 1, which Orbit treats as clockwise.
        if (headingDelta == 0.0D) return random.nextBoolean() ? 1 : -1;
        return headingDelta > 0.0D ? 1 : -1;
    }
}
