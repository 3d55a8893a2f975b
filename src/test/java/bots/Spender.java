/*
 * Test opponent that spends its energy on shots: keeps its distance, driving to and fro across the
 * enemy's line at random, and fires power 3 away from the enemy whenever its gun is cool, until its
 * energy reaches 0.
 */
package bots;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class Spender extends AdvancedRobot {
    public void run() {
        setAdjustRadarForGunTurn(true);
        setTurnRadarRight(Double.POSITIVE_INFINITY);
        for (;;) {
            if (getDistanceRemaining() == 0) {
                setAhead(Math.random() < 0.5 ? 150 : -150);
            }
            setFire(3);
            execute();
        }
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        // across the enemy's line, turned away from it; the gun points away too
        setTurnRight(e.getBearing() + 90 - 30 * Math.signum(getDistanceRemaining()));
        setTurnGunRight(Utils.normalRelativeAngleDegrees(getHeading() + e.getBearing() + 180 - getGunHeading()));
    }
}
