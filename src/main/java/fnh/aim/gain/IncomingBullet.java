package fnh.a.e.bulletgain;

import app.geometry.Point;
import fnh.a.tracking.BulletWave;
import fnh.bot.tracking.RobotSnapshot;
import robocode.Bullet;

/** An enemy bullet in flight, with the range of ticks over which it is scored. */
final class TrackedBullet {
    final Bullet bullet;
    final Point origin;
    final double power;
    final double speed;
    final double width;
    final long fireTime;
    final int minTick;
    final int maxTick;

    TrackedBullet(BulletWave wave, int minTick, int maxTick) {
        this.bullet = wave.getBullet();
        this.origin = wave.getOrigin();
        this.power = wave.getAngle();
        this.speed = wave.getSpeed();
        this.width = wave.getWidth();
        this.fireTime = wave.getFireTime();
        this.minTick = minTick;
        this.maxTick = maxTick;
    }

    static TrackedBullet forWave(BulletWave bullet, long now, RobotSnapshot target) {
        // Ticks before now are past, so the range starts at the next tick, at least 1.
        int min = (int) (now - bullet.getFireTime()) + 1;
        // Ends 72 ticks past the target's fire time. An empty range gives null.
        int max = (int) (target.getFireTime() + 72L - bullet.getFireTime());
        if (min < 1) min = 1;
        if (max < min) return null;
        return new TrackedBullet(bullet, min, max);
    }

    int tickIndex(int tickInTurn, long firingTime) {
        // For example, fire time 100, tick 5 and firing time 98 give 7. The result is clamped to
        // 1..72, which fits the 73-slot grid caches.
        return (int) Math.max(1, Math.min(72L, fireTime + tickInTurn - firingTime));
    }
}
