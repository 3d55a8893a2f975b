/*
 * An AdvancedRobot base that hands every listed Robocode event to one EnemyTracker created with
 * the robot itself. Skipped turns also shrink the shared TurnBudget before the tracker sees them.
 * Each fired bullet passes through the tracker, and execute resets the tracker's enemies before
 * Robocode commits the turn. draw paints a translucent square on the robot's position.
 */
package fnh.round;

import java.awt.Color;
import java.awt.Graphics2D;

import app.geometry.Point;
import fnh.a.tracking.EnemyTracker;

import robocode.AdvancedRobot;
import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.StatusEvent;
import robocode.WinEvent;

public abstract class BaseRobot extends AdvancedRobot {
	
	/** The global enemy tracker. */
	protected final EnemyTracker tracker = new EnemyTracker(this);
	
	/**
	 * Gets the robot's position.
	 * 
	 * @return The position.
	 */
	public Point getPosition() {
		// The coordinates are read when called, so each call reflects the robot's current
		// position.
		return new Point(getX(), getY());
	}
	
	/**
	 * Each handler here forwards its event unchanged; a subclass that overrides one must call
	 * super, or the tracker stops seeing that event.
	 */
	@Override
	public void onBulletHit(BulletHitEvent event) {
		tracker.onBulletHit(event);
	}

	@Override
	public void onBulletMissed(BulletMissedEvent event) {
		tracker.onBulletMissed(event);
	}

	@Override
	public void onHitByBullet(HitByBulletEvent event) {
		tracker.onHitByBullet(event);
	}

	@Override
	public void onBulletHitBullet(BulletHitBulletEvent event) {
		tracker.onBulletHitBullet(event);
	}

	@Override
	public void onDeath(DeathEvent event) {
		tracker.onDeath(event);
	}

	@Override
	public void onRobotDeath(RobotDeathEvent event) {
		tracker.onRobotDeath(event);
	}

	@Override
	public void onHitWall(HitWallEvent event) {
		tracker.onHitWall(event);
	}

	@Override
	public void onHitRobot(HitRobotEvent event) {
		tracker.onHitRobot(event);
	}

	@Override
	public void onScannedRobot(ScannedRobotEvent event) {
		tracker.onScannedRobot(event);
	}

	@Override
	public void onSkippedTurn(SkippedTurnEvent event) {
		// Shrink the turn budget as soon as the host reports a skipped turn.
		TurnBudget.getInstance().onSkippedTurn();
		// The budget is shrunk before the tracker handles the event, so whatever the tracker does
		// runs against the smaller budget.
		tracker.onSkippedTurn(event);
	}

	@Override
	public void onStatus(StatusEvent event) {
		tracker.onStatus(event);
	}
	
	@Override
	public void onWin(WinEvent event) {
		tracker.onWin(event);
	}
	
	@Override
	public void onRoundEnded(RoundEndedEvent event) {
        tracker.onRoundEnded(event);
    }

    @Override
    public void onBattleEnded(BattleEndedEvent event) {
        tracker.onBattleEnded(event);
    }

	@Override
	public Bullet setFireBullet(double firePower) {
		// Robocode returns null when the gun cannot fire, and the tracker receives that too;
		// callers get whatever setPendingBullet returns.
		return tracker.setPendingBullet(super.setFireBullet(firePower));
	}
	
	@Override
	public void execute() {
		// Running before super.execute means this happens once per turn, before the events
		// Robocode delivers for the next turn reach the tracker.
		tracker.resetEnemies();
		super.execute();
	}
	
	public void draw(Graphics2D g) {
		// Half-transparent blue, so the arena stays visible beneath.
		g.setColor(new Color(0f, 0f, 1f, 0.5f));
		Point position = getPosition();
		// The 20-pixel offsets centre the 40 by 40 square on the robot's position.
		g.fillRect((int)position.getX() - 20, (int)position.getY() - 20, 40, 40);
	}

}
