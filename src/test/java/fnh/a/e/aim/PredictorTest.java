// Tests of the enemy-aim predictors and their mixture on a wave at a robot moving straight.
package fnh.a.e.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Point;
import app.movement.Battlefield;
import app.movement.RobotState;
import fnh.a.tracking.Bullet2;

import org.junit.jupiter.api.Test;

class PredictorTest {
    // A power-2 wave (speed 14) from 400 px south of us while we drive at 8 square to it, east
    // (heading pi/2) or west: the linear intercept is at the full escape angle, asin(8/14).
    private static Candidate wave(double heading) {
        Candidate c = new Candidate(new Bullet2("enemy", new Point(400, 100), 2.0, 9),
                new RobotState(400, 500, heading, 8, 9), 1);
        c.battlefield = Battlefield.create(800, 600);
        return c;
    }

    @Test
    void linearPredictorsAimAtTheInterceptOfAStraightMover() {
        Candidate east = wave(Math.PI / 2);
        assertEquals(1.0, new Linear().offset(east), 0.03);
        assertEquals(1.0, new LinearWalls().offset(east), 0.03);
        assertEquals(1.0, new Circular().offset(east), 0.03);
        assertEquals(1.0, new CircularStale().offset(east), 0.03);
        assertEquals(1.0, new LinearDrag(1).offset(east), 1e-6);
        assertEquals(0.0, new HeadOn().offset(east), 1e-9);
        // Driving the other way flips the wave's direction, so the offset stays at +1 ...
        assertEquals(1.0, new Linear().offset(wave(-Math.PI / 2)), 0.03);
        // ... while the absolute intercept lies on the other side.
        Candidate west = wave(-Math.PI / 2);
        assertTrue(west.direction() < 0 && east.direction() > 0);
    }

    @Test
    void revealedHeadingRaisesTheWeightOfTheModelThatPredictedIt() {
        AimMixture mixture = new AimMixture(new Predictor[] {new HeadOn(), new Linear()}, new double[] {0.5, 0.5});
        Candidate c = wave(Math.PI / 2);
        c.bins = mixture.predict(c);
        double before = mixture.blendedWeights()[1];
        // The bullet flew along the linear lead, asin(8/14) east of the direct bearing 0.
        mixture.update(c, Math.asin(8.0 / 14.0));
        assertTrue(mixture.blendedWeights()[1] > before);
        assertEquals(1.0, mixture.blendedWeights()[0] + mixture.blendedWeights()[1], 1e-9);
    }
}
