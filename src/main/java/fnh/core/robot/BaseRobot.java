/*
 * Routes Robocode events for a robot to its Targeting tracker, which is built with the robot
 * itself when the instance is created. Each on* handler passes its event on unchanged. Skipped
 * turns also back off the shared TurnBudget. The per-turn calls setFireBullet and execute hand
 * fired bullets and a round reset to the tracker around the AdvancedRobot calls.
 */
package fnh.core.robot;

import java.awt.Color;
import java.awt.Graphics2D;

import app.geometry.Point;
import fnh.targeting.Targeting;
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

// Common base for Fnh robots: forwards every game event to the tracker.
public abstract class BaseRobot extends AdvancedRobot {

    protected final Targeting tracker = new Targeting(this);

    // Current position of the robot.
    public Point getPosition() {
        // A new Point is created on every call.
        return new Point(getX(), getY());
    }

    public void onBulletHit(BulletHitEvent event) {
        tracker.onBulletHit(event);
    }

    public void onBulletMissed(BulletMissedEvent event) {
        tracker.onBulletMissed(event);
    }

    public void onHitByBullet(HitByBulletEvent event) {
        tracker.onHitByBullet(event);
    }

    public void onBulletHitBullet(BulletHitBulletEvent event) {
        tracker.onBulletHitBullet(event);
    }

    public void onDeath(DeathEvent event) {
        tracker.onDeath(event);
    }

    public void onRobotDeath(RobotDeathEvent event) {
        tracker.onRobotDeath(event);
    }

    public void onHitWall(HitWallEvent event) {
        tracker.onHitWall(event);
    }

    public void onHitRobot(HitRobotEvent event) {
        tracker.onHitRobot(event);
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        tracker.onScannedRobot(event);
    }

    public void onSkippedTurn(SkippedTurnEvent event) {
        // The budget backs off before the tracker sees the event, so anything the tracker reads
        // from TurnBudget already reflects this skip.
        TurnBudget.getInstance().skipTurn();
        tracker.onSkippedTurn(event);
    }

    public void onStatus(StatusEvent event) {
        tracker.onStatus(event);
    }

    public void onWin(WinEvent event) {
        tracker.onWin(event);
    }

    public void onRoundEnded(RoundEndedEvent event) {
        tracker.onRoundEnded(event);
    }

    public void onBattleEnded(BattleEndedEvent event) {
        tracker.onBattleEnded(event);
    }

    // Hands the fired bullet to the tracker
    @Override
    public Bullet setFireBullet(double xFactor) {
        // The tracker gets whatever the superclass returns, which is null when no bullet was
        // fired, and callers receive the tracker's return value.
        return tracker.trackFiredBullet(super.setFireBullet(xFactor));
    }

    @Override
    public void execute() {
        // Runs on every execute call, before the superclass sends the queued actions and waits for
        // the next turn, so the reset always comes before the turn ends.
        tracker.resetRound();
        super.execute();
    }

    public void draw(Graphics2D graphics) {

        // The float constructor gives pure blue at half opacity, and the square is 40 pixels wide,
        // centred on the robot.
        graphics.setColor(new Color(0, 0, 1, 0.5f));
        Point currentPoint = getPosition();
        graphics.fillRect((int) currentPoint.getX() - 20, (int) currentPoint.getY() - 20, 40, 40);
    }
}
