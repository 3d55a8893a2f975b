/*
 * Keeps the radar on the last scanned robot: each scan records where that robot was and when, and
 * each tick turns the radar toward that point, overshooting by a margin so the beam sweeps back
 * across it. Before any scan, or more than three ticks after the last one, it spins at full rate
 * in the direction of its last turn, first toward the arena centre. onScanned sets LOCK and the
 * next tick consumes it.
 */
package fnh.radar.lock;

import fnh.targeting.Targeting;
import fnh.mega.diagnostics.Logger;
import fnh.radar.NoOpRadarStrategy;
import fnh.core.robot.BaseRobot;
import app.geometry.MathUtil;
import app.geometry.Point;

import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class LockingRadar extends NoOpRadarStrategy {
    Logger log = Logger.getInstance();
    BaseRobot robot;
    /**
     * Starting in INIT makes the first tick choose the initial spin direction.
     */
    RadarState state = RadarState.INIT;

    double targetHeading = 0;
    double lastRadarTurn = 0;
    Point lockedPosition;
    /**
     * -1 marks that no robot has been scanned yet, which sends tick to the full-rate spin.
     */
    long lastScanTime = -1;

    public LockingRadar(BaseRobot robot) {
        this.robot = robot;
        // The radar turns independently of the body and gun, so their turns don't change the radar
        // turn requested here.
        this.robot.setAdjustRadarForRobotTurn(true);
        this.robot.setAdjustRadarForGunTurn(true);
    }

    @Override
    public void tick() {
        switch (state) {
            case INIT:
                targetHeading = MathUtil.bearing(robot.getPosition(), new Point(robot.getBattleFieldWidth() / 2.0, robot.getBattleFieldHeight() / 2.0));
                // Only the sign of this shortest turn toward the centre is used, as the spin
                // direction.
                lastRadarTurn = Utils.normalRelativeAngle(targetHeading - robot.getRadarHeadingRadians());
                state = RadarState.STARTUP;
                /* fall through */
            case STARTUP:
            case SEARCH: {
                long elapsed = robot.getTime() - lastScanTime;
                // For up to three ticks after a scan, the radar aims at the remembered position
                // rather than spinning.
                if (lastScanTime >= 0 && elapsed <= 3) {
                    Point self = robot.getPosition();
                    // Widens the overshoot by the angle a robot moving 8 units per tick could
                    // cover since the scan, capped at a quarter turn: 2 ticks at distance 400 adds
                    // 16/400 = 0.04 rad.
                    double linear = Math.min(Math.PI / 2, 8.0 * elapsed / Math.max(1, self.distanceTo(lockedPosition)));
                    aimRadar(MathUtil.bearing(self, lockedPosition), Targeting.radarTurnRate / 2 + linear);
                } else {
                    robot.setTurnRadarRightRadians(Math.signum(lastRadarTurn) * Targeting.radarTurnRate);
                }
                break;
            }
            case LOCK:
                // LOCK lasts one tick: it aims at the fresh scan bearing, then hands over to
                // SEARCH.
                aimRadar(targetHeading, Targeting.radarTurnRate / 2);
                state = RadarState.SEARCH;
                break;
        }
    }

    private void aimRadar(double targetRadarHeading, double margin) {
        double remainder = Utils.normalRelativeAngle(targetRadarHeading - robot.getRadarHeadingRadians());
        // Adding the margin in the direction of travel carries the beam past the target; a
        // remainder of 0.3 rad with a 0.2 margin asks for 0.5, clamped to the radar's turn rate.
        double turn = MathUtil.clamp(Utils.normalRelativeAngle(remainder + MathUtil.sign(remainder) * margin), -Targeting.radarTurnRate, Targeting.radarTurnRate);
        robot.setTurnRadarRightRadians(turn);
        // Saved so a later spin keeps the same direction.
        lastRadarTurn = turn;
    }

    @Override
    public void onScanned(ScannedRobotEvent e) {
        // The relative bearing plus the body heading gives the absolute bearing to the scanned
        // robot.
        targetHeading = robot.getHeadingRadians() + e.getBearingRadians();
        // Projects the scan distance along that bearing to get the robot's position.
        lockedPosition = robot.getPosition().plus(MathUtil.unitVector(targetHeading).scale(e.getDistance()));
        lastScanTime = e.getTime();
        state = RadarState.LOCK;
    }
}
