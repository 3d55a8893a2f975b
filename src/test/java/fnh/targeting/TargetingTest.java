// Rules of the enemy tracker: energy drops become enemy shots, our bullets live until hit or
// missed, and each robot keeps its own snapshot.
package fnh.targeting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fnh.a.tracking.Bullet2;
import fnh.a.tracking.BulletWave;
import fnh.a.tracking.Wave;
import fnh.core.robot.BaseRobot;
import org.junit.jupiter.api.Test;
import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitRobotEvent;
import robocode.ScannedRobotEvent;

public class TargetingTest {
	/** Our robot standing still at (400, 300) on an 800x600 field. */
	public static class Robot extends BaseRobot {
		/**
		 * This is never set here and stays at 0; each scan event carries its own time through
		 * setTime.
		 */
		protected long time;
		@Override public String getName() { return "me"; }
		@Override public double getX() { return 400; }
		@Override public double getY() { return 300; }
		@Override public double getHeadingRadians() { return 0; }
		@Override public double getGunHeadingRadians() { return 0; }
		/**
		 * The gun cools by 0.1 a tick. An enemy shot of power 2 sets heat 1 + 2/5 = 1.4, and one
		 * tick later the tracker expects 1.4 - 0.1.
		 */
		@Override public double getGunCoolingRate() { return 0.1; }
		@Override public double getBattleFieldWidth() { return 800; }
		@Override public double getBattleFieldHeight() { return 600; }
		@Override public long getTime() { return time; }
	}

	/**
	 * JUnit builds a new test instance for each method, so each test gets its own robot and a
	 * tracker with no history.
	 */
	private final Robot robot = new Robot();
	private final Targeting tracker = new Targeting(robot);

	private void scan(String name, double energy, double bearing, double distance, long time) {
		// Enemy heading is 0, velocity 8 and sentry is false; only name, energy, bearing, distance
		// and time vary between the scans.
		final ScannedRobotEvent e = new ScannedRobotEvent(name, energy, bearing, distance, 0, 8, false);
		e.setTime(time);
		tracker.onScannedRobot(e);
	}

	@Test
	void energyDropIsReadAsEnemyShotOfThatPower() {
		scan("enemy", 100, 0, 200, 10);
		assertTrue(tracker.getEnemyShots().isEmpty());
		// The drop from 100 to 98 reads as a power 2 shot. It is dated to the previous scan at
		// tick 10 and placed at that scan's position: bearing 0 from (400, 300) at distance 200
		// gives y = 500.
		scan("enemy", 98, 0.1, 200, 11);
		assertEquals(1, tracker.getEnemyShots().size());
		final Bullet2 shot = (Bullet2) tracker.getEnemyShots().get(0);
		assertEquals("enemy", shot.getOwnerName());
		assertEquals(2.0, shot.getPower(), 1e-9);
		assertEquals(10, shot.getFireTime());
		assertEquals(500, shot.getOrigin().getY(), 1e-9); // fired from the previous scan's position

		// The snapshot reads energy, gun heat, last bullet power and the previous scan's position.
		final Wave enemy = tracker.getTarget();
		assertEquals(98, enemy.getEnergy(), 1e-9);
		assertEquals(1.4 - 0.1, enemy.getGunHeat(), 1e-9);
		assertEquals(2.0, enemy.getLastFirePower(), 1e-9);
		assertSame(shot.getOrigin(), enemy.getPreviousOrigin());

		// A ram's 0.6 loss is not a shot.
		tracker.onHitRobot(new HitRobotEvent("enemy", 0, 97.4, false));
		scan("enemy", 97.4, 0.1, 200, 12);
		assertEquals(1, tracker.getEnemyShots().size());
	}

	@Test
	void ourBulletsAreTrackedUntilHitOrMissed() {
		tracker.getCurrentEnemy();
		final Bullet first = new Bullet(0, 400, 300, 2, "me", null, true, 1);
		final Bullet second = new Bullet(0, 400, 300, 3, "me", null, true, 2);
		tracker.trackFiredBullet(first);
		// onFire records a shot only when a bullet has been passed to trackFiredBullet since the
		// last record, so the repeated call below adds nothing.
		tracker.onFire(robot, 2, false);
		tracker.onFire(robot, 2, false); // no new bullet: nothing recorded
		tracker.trackFiredBullet(second);
		tracker.onFire(robot, 3, false);
		assertEquals(2, tracker.getShots().size());

		// A hit on the first bullet removes only its wave. The miss on the second then empties the
		// list.
		tracker.onBulletHit(new BulletHitEvent("enemy", 50, first));
		assertEquals(1, tracker.getShots().size());
		assertSame(second, ((BulletWave) tracker.getShots().get(0)).getBullet());
		tracker.onBulletMissed(new BulletMissedEvent(second));
		assertTrue(tracker.getShots().isEmpty());
	}

	@Test
	void snapshotIsKeptPerRobot() {
		// Energy is compared per robot name. The 50 of robot b does not count against a, so only
		// a's drop from 100 to 98 gives a shot.
		scan("a", 100, 0, 200, 10);
		scan("b", 50, Math.PI, 100, 10);
		scan("a", 98, 0, 200, 11);
		assertEquals(1, tracker.getEnemyShots().size());
		assertEquals("a", ((Bullet2) tracker.getEnemyShots().get(0)).getOwnerName());
		assertEquals("me", tracker.getCurrentEnemy().getName());
	}
}
