/*
 * One shadow of a GainTracker wave: the tick count and plan trail it stands for (null for our live
 * state), the features built for it, and, once processQueue has run it, its weighted score and the
 * capped hit chance of each of the wave's bullets in hitCandidates order.
 */
package fnh.aim.gain;

import app.movement.Path;

/** A queued virtual bullet set: one state of ours scored against a wave's bullets. */
final class VirtualBullet {
    final Wave wave;
    final int ticks;
    final Path segment;
    final double[] features;
    double score;
    double[] gains;

    VirtualBullet(Wave wave, int ticks, Path segment, double[] features) {
        this.wave = wave;
        this.ticks = ticks;
        this.segment = segment;
        this.features = features;
    }
}
