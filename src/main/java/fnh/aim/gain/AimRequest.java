package fnh.a.e.bulletgain;

import app.geometry.Point;

/** A queued shadow aim and the result it fills in. */
final class PendingAim {
    AimResult result;
    AimTiming timing;
    Point position;
    double[] distribution;
    /**
     * start + tick + n gives the time bin, capped at 72.
     */
    int tick;
    long start;
    Point origin;
    double bulletSpeed;
    double heading;
    double lateral;
    double advancing;
}
