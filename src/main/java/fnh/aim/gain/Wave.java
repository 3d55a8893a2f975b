/*
 * Holds one wave's fixed geometry, taken from the target wave at creation, together with its
 * candidate bullets, the shadows queued for it, and the counters GainTracker uses to decide when
 * the wave breaks, completes and runs its age checks.
 */
package fnh.aim.gain;

import app.geometry.Point;

import java.util.ArrayList;
import java.util.List;

/** One enqueued wave: hypotheses, processed units, and queue accounting. */
final class Wave {
    /**
     * Base tick for the age checks and for the seven-tick drop in processQueue.
     */
    final long startTick;
    /** Fire time of the target wave, used for bin lookups. */
    final long enemyTick;
    final Point enemyPos;
    final double headingCos;
    final double headingSin;
    final double bulletSpeed;
    final double maxEscape;
    final List<IncomingBullet> hitCandidates = new ArrayList<>();
    final List<VirtualBullet> firedBullets = new ArrayList<>();
    /**
     * fireBullet is the current-state shadow and hitBullet the chosen plan's shadow; hitBullet may
     * stay null.
     */
    VirtualBullet fireBullet;
    VirtualBullet hitBullet;
    /**
     * Shadows not yet run; completion happens when it reaches zero.
     */
    int pendingCount;
    /** Steering flag at creation, used to split the slope statistics. */
    boolean steering;
    /**
     * Target wave and weighting value used to build features, set at creation.
     */
    fnh.a.tracking.Wave target;
    double lastPower;
    int flightTicks;
    /** Tick at which the wave breaks. */
    long breakTick;
    /** Next age-check offset to run (index into tickOffsets). */
    int nextCheck;

    /**
     * target must be non-null; its bearing is turned into cosine and sine once, for every
     * integration over this wave.
     */
    Wave(long startTick, fnh.a.tracking.Wave target, double bulletSpeed, double maxEscape) {
        this.startTick = startTick;
        this.enemyTick = target.getFireTime();
        this.enemyPos = target.getOrigin();
        double bearing = target.getAbsoluteBearing();
        this.headingCos = Math.cos(bearing);
        this.headingSin = Math.sin(bearing);
        this.bulletSpeed = bulletSpeed;
        this.maxEscape = maxEscape;
    }
}
