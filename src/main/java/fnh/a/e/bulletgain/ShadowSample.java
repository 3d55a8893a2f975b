/*
 * Holds one shadow comparison until the enemy fires: the two leaves to score, the reference point
 * and angle, and the ticks at which the path state is checked and the fire is expected.
 */
package fnh.a.e.bulletgain;

import app.geometry.Point;
import fnh.target.point.grid.VisitGrid;
import app.movement.MoveState;

/** A pair of gun-model leaves waiting to be scored against the enemy's position when it fires. */
final class ShadowSample {
    final VisitGrid conditionedLeaf;
    final VisitGrid currentLeaf;
    final Point targetPosition;
    /**
     * queueShadow passes the firing heading here, and scoreSample rotates by it.
     */
    final double bulletPower;
    final long fireTick;
    final long hitTick;
    final MoveState enemyState;
    boolean hit;

    ShadowSample(VisitGrid conditionedLeaf, VisitGrid currentLeaf, Point targetPosition, double bulletPower, long fireTick,
                 long hitTick, MoveState enemyState) {
        this.conditionedLeaf = conditionedLeaf;
        this.currentLeaf = currentLeaf;
        this.targetPosition = targetPosition;
        this.bulletPower = bulletPower;
        this.fireTick = fireTick;
        this.hitTick = hitTick;
        this.enemyState = enemyState;
    }
}
