/*
 * Holds an enemy bullet's firing data and the range of ticks after its firing over which it is
 * scored; create builds it, and cellAt maps a tick to a time bin.
 */
package fnh.aim.gain;

import app.geometry.Point;
import fnh.a.tracking.BulletWave;
import robocode.Bullet;

/** An enemy bullet in flight, with the range of ticks over which it is scored. */
final class IncomingBullet {
    final Bullet bullet;
    final Point origin;
    final double bearing;
    final double bulletSpeed;
    final double power;
    final long fireTime;
    final int firstTick;
    final int lastTick;

    IncomingBullet(BulletWave wave, int firstTick, int lastTick) {
        this.bullet = wave.getBullet();
        this.origin = wave.getOrigin();
        this.bearing = wave.getAngle();
        this.bulletSpeed = wave.speed();
        this.power = wave.getPower();
        this.fireTime = wave.getFireTime();
        this.firstTick = firstTick;
        this.lastTick = lastTick;
    }

    static IncomingBullet create(BulletWave bullet, long now, fnh.a.tracking.Wave target) {
        // Example: a bullet fired at 100, now 105 and a target fire time of 110 give ticks 6
        // through 82; an empty range returns null.
        int min = (int) (now - bullet.getFireTime()) + 1;
        int max = (int) (target.getFireTime() + 72L - bullet.getFireTime());
        if (min < 1) min = 1;
        if (max < min) return null;
        return new IncomingBullet(bullet, min, max);
    }

    int cellAt(int tickInTurn, long firingTime) {
        // Clamped to bins 1 to 72; fireTime 100, tick 5 and firingTime 103 give bin 2.
        return (int) Math.max(1, Math.min(72L, fireTime + tickInTurn - firingTime));
    }
}
