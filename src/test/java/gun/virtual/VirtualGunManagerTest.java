package gun.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aim.gun.AimSolution;
import app.geometry.Point;
import app.gun.virtual.GunType;
import fnh.a.tracking.Wave;
import fnh.a.tracking.WaveBuilder;

import org.junit.jupiter.api.Test;

import robocode.Bullet;

class VirtualGunManagerTest {
    /** The enemy standing still at (400, 400), scanned at the given tick. */
    private static Wave enemyAt(long time) {
        return new WaveBuilder().withName("enemy").setOrigin(new Point(400, 400)).setTime(time).build();
    }

    @Test
    void aGunsHitIsScoredOnlyOnceItsWavePassesTheEnemy() {
        VirtualGunManager guns = new VirtualGunManager();
        Point source = new Point(400, 100);
        // Candidates at the enemy and 0.3 rad to either side (the enemy's box spans about ±0.06);
        // the peak is put on the right-hand miss, so peak misses while head-on hits.
        AimSolution aim = new AimSolution(source, new double[]{-0.3, 0, 0.3},
                new double[]{0, 1, 0}, new double[]{300, 300, 300}, 2);
        guns.computeGunAngles(aim, 1, source, enemyAt(0), 2.0, 0, 800, 600);
        Bullet bullet = new Bullet(0, 400, 100, 2.0, "me", null, true, 1);
        guns.trackFiredBullet(bullet, 0, GunType.PEAK);

        // 14 px/tick over 300 px: the wave reaches the enemy's box around tick 20.
        for (long t = 1; t <= 22; t++) guns.recordScan(enemyAt(t));
        assertEquals(0, guns.decayedShare(GunType.HEAD_ON));
        for (long t = 23; t <= 30; t++) guns.recordScan(enemyAt(t));
        assertEquals(1, guns.decayedShare(GunType.HEAD_ON));
        assertEquals(1, guns.decayedShare(GunType.DRAWN));
        assertEquals(0, guns.decayedShare(GunType.PEAK));
    }
}
