// Tests of ShotContext: enemy shots become waves, and waves that pass us are finished and removed.
package fnh.a.e.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Point;
import app.movement.Battlefield;
import app.movement.RobotState;
import fnh.a.tracking.Bullet2;

import java.util.List;

import org.junit.jupiter.api.Test;

class ShotContextTest {
    @Test
    void enemyShotBecomesOneWaveUntilItPassesUs() {
        ShotContext context = new ShotContext(Battlefield.create(800, 600));
        // We creep north 1 px per tick up to (400, 500) on tick 9, when the enemy fires.
        for (long t = 0; t <= 9; t++) {
            context.update(new RobotState(400, 491 + t, 0, 1, t), true, 400, 100, List.of());
        }
        List<Bullet2> shots = List.of(new Bullet2("enemy", new Point(400, 100), 2.0, 9));
        context.update(new RobotState(400, 500, 0, 0, 10), true, 400, 100, shots);
        assertEquals(1, context.waves().size());
        Candidate wave = context.waves().get(0);
        assertEquals(400, wave.originX(), 1e-9);
        assertEquals(100, wave.originY(), 1e-9);
        assertEquals(14.0, wave.speed(), 1e-9);
        assertEquals(9, wave.fireTime());
        assertTrue(wave.bins() != null);
        // The predictors read our state at the fire tick and up to 10 ticks before it.
        assertEquals(500, wave.y, 1e-9);
        assertEquals(499, wave.ys[1], 1e-9);
        assertEquals(491, wave.ys[9], 1e-9);
        assertTrue(Double.isNaN(wave.ys[10]));

        // 400 px at 14 px per tick: the front reaches our box (25 px) on tick 35 and leaves it by
        // tick 41. The tracker keeps listing the shot, which must not make a second wave.
        long t = 11;
        for (; t <= 38; t++) {
            context.update(new RobotState(400, 500, 0, 0, t), true, 400, 100, shots);
        }
        assertEquals(1, context.waves().size());
        assertSame(wave, context.waves().get(0));
        assertTrue(context.isLive(wave));
        for (; t <= 45; t++) {
            context.update(new RobotState(400, 500, 0, 0, t), true, 400, 100, shots);
        }
        assertTrue(context.waves().isEmpty());
        assertFalse(context.isLive(wave));
        assertFalse(wave.angleRange.isEmpty());
    }

    @Test
    void ourStateIsKeptPerTick() {
        ShotContext context = new ShotContext(Battlefield.create(800, 600));
        context.update(new RobotState(100, 200, 1.0, 8, 20), false, 0, 0, List.of());
        assertEquals(100, context.stateAt(20).x, 1e-9);
        assertEquals(null, context.stateAt(19));
    }
}
