package fnh.radar.lock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fnh.core.robot.BaseRobot;
import org.junit.jupiter.api.Test;
import robocode.ScannedRobotEvent;

class LockingRadarTest {
    /** A robot standing at (100, 100) on an 800 by 600 field that records the radar turn asked for. */
    static final class StillRobot extends BaseRobot {
        long time;
        double radarHeading;
        double radarTurn = Double.NaN;

        @Override public double getX() { return 100; }
        @Override public double getY() { return 100; }
        @Override public double getHeadingRadians() { return 0; }
        @Override public double getRadarHeadingRadians() { return radarHeading; }
        @Override public long getTime() { return time; }
        @Override public double getBattleFieldWidth() { return 800; }
        @Override public double getBattleFieldHeight() { return 600; }
        @Override public void setAdjustRadarForRobotTurn(boolean adjust) { }
        @Override public void setAdjustRadarForGunTurn(boolean adjust) { }
        @Override public void setTurnRadarRightRadians(double turn) { radarTurn = turn; }
    }

    @Test
    void searchesAtFullRateThenLocksWithAnOvershootAndSearchesAgainWhenTheScansStop() {
        StillRobot robot = new StillRobot();
        LockingRadar radar = new LockingRadar(robot);
        double full = Math.PI / 4;
        radar.tick(); // the field centre lies to the right of north
        assertEquals(full, robot.radarTurn, 1e-9);

        robot.time = 10;
        ScannedRobotEvent scan = new ScannedRobotEvent("enemy", 100, 0.2, 400, 0, 0, false);
        scan.setTime(10);
        radar.onScanned(scan);
        radar.tick();
        assertEquals(0.2 + full / 2, robot.radarTurn, 1e-9);

        robot.time = 12; // two ticks without a scan: the margin grows by 16 / 400
        radar.tick();
        assertEquals(0.2 + full / 2 + 16.0 / 400, robot.radarTurn, 1e-9);

        robot.radarHeading = 0.3;
        robot.time = 14; // four ticks: back to spinning, the way the last turn went
        radar.tick();
        assertEquals(full, robot.radarTurn, 1e-9);
    }
}
