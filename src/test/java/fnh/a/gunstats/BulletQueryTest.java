// Rules of our gun's power choice and firing: the power follows the enemy's energy and the
// distance, keeps 0.1 energy in hand, and a shot goes out only when the gun is cool and aligned.
package fnh.a.gunstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fnh.gun.stats.Rating;
import org.junit.jupiter.api.Test;
import predictability.TickCounter;
import robocode.Bullet;
import robocode.ScannedRobotEvent;

class BulletQueryTest {
    /** Our robot at (400, 300) on an 800x600 field; it records the power it is told to fire. */
    static class Robot extends fnh.targeting.TargetingTest.Robot {
        double energy = 100, gunHeat, gunTurn;
        double fired = Double.NaN;
        { time = 10; }
        @Override public double getEnergy() { return energy; }
        @Override public double getGunHeat() { return gunHeat; }
        @Override public double getGunTurnRemainingRadians() { return gunTurn; }
        @Override public Bullet setFireBullet(double power) {
            fired = power;
            return tracker.trackFiredBullet(new Bullet(0, 400, 300, power, "me", null, true, 1));
        }
        fnh.targeting.Targeting tracker() { return tracker; }
    }

    private Robot robot = new Robot();

    /** A gun facing an enemy straight north at the given distance and energy. */
    private BulletQuery gunAgainst(double enemyEnergy, double distance) {
        ScannedRobotEvent scan = new ScannedRobotEvent("enemy", enemyEnergy, 0, distance, 0, 0, false);
        scan.setTime(10);
        robot.onScannedRobot(scan);
        return new BulletQuery(robot, robot.tracker(), new TickCounter());
    }

    private double firedPower(double ourEnergy, double enemyEnergy, double distance) {
        robot = new Robot();
        robot.energy = ourEnergy;
        BulletQuery gun = gunAgainst(enemyEnergy, distance);
        gun.plan(0, 0, null, Long.MAX_VALUE);
        return gun.firedThisTurn() ? robot.fired : 0;
    }

    @Test
    void powerFollowsEnemyEnergyAndDistance() {
        // Never more than the enemy's energy needs: 4 energy takes power 1 (damage 4).
        assertEquals(1.0, firedPower(100, 4, 100), 1e-9);
        // A disabled enemy gets the minimum.
        assertEquals(0.1, firedPower(100, 0, 100), 1e-9);
        // Close in, the race pays for more power than far out.
        assertTrue(firedPower(100, 100, 60) > firedPower(100, 100, 250));
        // 0.1 energy stays in hand: with 0.15 left no shot is possible.
        assertEquals(0, firedPower(0.15, 100, 100), 1e-9);
    }

    @Test
    void firesOnlyWhenCoolAndAligned() {
        BulletQuery gun = gunAgainst(100, 200);
        robot.gunHeat = 0.5;
        gun.plan(0, 0, null, Long.MAX_VALUE);
        assertFalse(gun.firedThisTurn());

        robot.gunHeat = 0;
        robot.gunTurn = 0.01;
        gun.plan(0, 0, null, Long.MAX_VALUE);
        assertTrue(Double.isNaN(gun.gunAngle())); // no intercept: the gun controller aims
        assertFalse(gun.firedThisTurn());
        assertTrue(Double.isNaN(robot.fired));

        robot.gunTurn = 0;
        assertTrue(gun.firedThisTurn());
        assertEquals(gun.getPlan(), robot.fired, 1e-9);
        assertFalse(gun.isVirtual());
    }

    @Test
    void aWorthierInterceptTakesTheGunAndItsHeading() {
        BulletQuery gun = gunAgainst(100, 200);
        Rating intercept = new Rating(1.2, 1.0, 50, "wave", Long.MAX_VALUE, false);
        gun.plan(0, 0, intercept, Long.MAX_VALUE);
        assertEquals(2, gun.shotKind());
        assertEquals(1.2, gun.gunAngle(), 1e-9);

        robot.gunTurn = 0.01; // not there yet: held, and shown as the pending intercept
        assertFalse(gun.firedThisTurn());
        assertTrue(gun.hasVirtualShot());
        assertSame(intercept, gun.virtualBullet());

        robot.gunTurn = 0;
        assertTrue(gun.firedThisTurn());
        assertEquals(1.0, robot.fired, 1e-9);
        assertTrue(gun.isVirtual());
        assertSame(intercept, gun.nextVirtual());
        assertTrue(BulletQuery.isMiss(gun.firedBullet()));
        BulletQuery.record(gun.firedBullet(), true);
        assertFalse(BulletQuery.isMiss(gun.firedBullet()));
    }
}
