/*
 * One of our bullets in flight as HitTracker follows it: where and when it was fired, its heading
 * and speed, and the tick it ends (open until the bullet is seen to end).
 */
package fnh.a.e.aim;

import robocode.Bullet;

final class TrackedWave {
    final Bullet bullet;
    final double x;
    final double y;
    final double heading;
    final double speed;
    final long fireTime;
    long endTime = Long.MAX_VALUE;

    TrackedWave(Bullet bullet, double x, double y, double heading, double speed, long fireTime) {
        this.bullet = bullet;
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.speed = speed;
        this.fireTime = fireTime;
    }
}
