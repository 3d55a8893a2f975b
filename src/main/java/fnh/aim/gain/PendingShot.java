/*
 * Holds what BulletGainShadow.recordShot stores for a shot until resolvePending settles it: the
 * conditioned and current leaves, the point that scoring measures from, the angle it rotates by,
 * the expected enemy fire time, and the planned arrival tick and state.
 */
package fnh.aim.gain;

import app.geometry.Point;
import fnh.aim.grid.OccupancyGrid;
import app.movement.RobotState;

/** A recorded shot awaiting the enemy's realised fire position. */
final class PendingShot {
    final OccupancyGrid conditioned;
    final OccupancyGrid now;
    final Point target;
    final double bulletPower;
    final long fireTime;
    final long arrivalTime;
    final RobotState wave;
    /**
     * Set by resolvePending when the robot's state at arrivalTime equals the planned state; only
     * such shots are scored.
     */
    boolean hit;

    PendingShot(
        final OccupancyGrid conditioned,
        final OccupancyGrid now,
        final Point target,
        final double bulletPower,
        final long fireTime,
        final long arrivalTime,
        final RobotState wave
    ) {
        this.conditioned = conditioned;
        this.now = now;
        this.target = target;
        this.bulletPower = bulletPower;
        this.fireTime = fireTime;
        this.arrivalTime = arrivalTime;
        this.wave = wave;
    }
}
