package fnh.a.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;

import aim.gun.AimSolution;
import app.geometry.Point;
import app.movement.Battlefield;
import app.movement.RobotState;

import org.junit.jupiter.api.Test;

class ExtentCalculatorTest {
    @Test
    void aimsTheEnemyCannotReachBeforeTheBulletAreDroppedFromTheFan() {
        // Our gun at (400, 100), the enemy 300 px north; a 14 px/tick bullet allows it about
        // ±0.6 rad of escape, so 0.3 rad off the bearing is in reach and 1.2 rad is not.
        RobotState enemy = new RobotState(400, 400, 0, 0, 0);
        AimSolution fan = new AimSolution(new Point(400, 100), new double[]{0, 0.3, 1.2},
                new double[]{0.5, 0.8, 1.0}, new double[]{300, 300, 300}, 2);
        AimSolution clipped = new ExtentCalculator().pickBestBin(fan, enemy, 14, 0,
                Battlefield.create(800, 600));
        assertEquals(1, clipped.peakIndex);
        assertEquals(0, clipped.weights[2]);
        assertEquals(0.8, clipped.weights[1]);
        // The fan handed in is left as it was.
        assertEquals(1.0, fan.weights[2]);
    }
}
