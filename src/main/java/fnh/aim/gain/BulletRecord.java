/*
 * Holds one enemy bullet's gains, created by GainTracker.createWave for the first wave that
 * includes the bullet and filled in as that wave's shadows and checks run; NaN marks a value not
 * yet computed, and onBulletResolved skips such values.
 */
package fnh.aim.gain;

import app.movement.Path;

import java.util.Arrays;

/** One enemy bullet's open accounts, valid until its outcome is recorded. */
final class BulletRecord {
    /**
     * Owning wave; GainTracker ignores updates to this record from any other wave.
     */
    final Wave wave;
    /** Gain under the chosen plan's shadow, written when the wave completes. */
    double conditioned = Double.NaN;
    /** Gain under the current-state shadow, written when the wave completes. */
    double now = Double.NaN;
    /** Gain at the wave's break tick, written by updateWaves. */
    double predicted = Double.NaN;
    /** Live gains at the fixed age checks, NaN until each runs. */
    final double[] offsetHits = new double[GainTracker.tickOffsets.length];
    /** True while our state has matched the chosen plan. */
    boolean followed = true;
    /** Trail of the chosen plan, used for the followed check. */
    Path segment;
    /** Last tick at which the followed check runs. */
    long segmentEnd;

    BulletRecord(Wave wave) {
        // NaN marks age checks that never ran, so they stay out of the offset sums.
        Arrays.fill(offsetHits, Double.NaN);
        this.wave = wave;
    }
}
