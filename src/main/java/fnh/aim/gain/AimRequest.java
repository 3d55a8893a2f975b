package fnh.aim.gain;

import app.geometry.Point;

/** A queued shadow aim and the result it fills in. */
final class AimRequest {
    ShadowResult result;
    Kind kind;
    Point origin;
    double[] leaves;
    /**
     * startTick + flightTicks + n gives the time bin, capped at 72.
     */
    int flightTicks;
    long startTick;
    Point target;
    double bulletSpeed;
    double bearing;
    double power;
    double radius;
}
