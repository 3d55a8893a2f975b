package app.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

import app.geometry.Point;
import fnh.a.e.aim.AngleRange;
import fnh.a.e.aim.Projector;
import fnh.a.e.aim.ShotContext;
import fnh.a.tracking.Bullet2;

class WaveDangerTest {
    @Test
    void aCandidateIsChargedOnlyForTheWaveItCrosses() {
        Battlefield field = Battlefield.create(800, 600);
        RobotState me = new RobotState(400, 400, Math.PI / 2, 0, 0);
        // A power-3 bullet (speed 11) fired at tick 0 from 300 px south of us.
        fnh.a.e.aim.Candidate wave = new ShotContext(field)
            .createCandidate(new Bullet2("enemy", new Point(400, 100), 3, 0), me, me, 0);
        Surfer surfer = new Surfer(me, field, true, 400, 100, List.of(wave), new Random(1), 0);
        Plan still = Plan.builder().build(StopDrive.STOP);

        // Standing still for 40 ticks, the wave (arriving near tick 27) sweeps over us head-on.
        Candidate crossing = new Candidate("still", still);
        crossing.setWave(new Path(40));
        still.simulate(me, 0, 40, field, crossing.getWave());
        AngleRange covered = Projector.project(wave, crossing.getWave(), new AngleRange());
        assertTrue(wave.covers(covered, wave.fireAngle()));
        double danger = -new Projector().value(crossing, surfer);
        assertTrue(danger > 0);
        assertEquals(wave.hitChance(covered) * wave.scale(), danger, 1e-9);

        // A path that ends before the wave arrives is charged nothing.
        Candidate early = new Candidate("early", still);
        early.setWave(new Path(10));
        still.simulate(me, 0, 10, field, early.getWave());
        assertEquals(0.0, new Projector().value(early, surfer), 0.0);
    }
}
