/*
 * Test opponent under a name and version on predictability.ListedBots' list: sits still, spins its
 * radar and fires power 1 head-on at the last scan.
 */
package projectx;

import robocode.AdvancedRobot;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

public class TestNano extends AdvancedRobot {
    public void run() {
        for (;;) {
            turnRadarRight(360);
        }
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        setTurnGunRightRadians(Utils.normalRelativeAngle(
                getHeadingRadians() + e.getBearingRadians() - getGunHeadingRadians()));
        setFire(1);
    }
}
