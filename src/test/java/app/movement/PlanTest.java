package app.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlanTest {
    @Test
    void segmentRunsUntilItsConditionThenTheNextDriverTakesOver() {
        Battlefield field = Battlefield.create(800, 600);
        RobotState start = new RobotState(100, 300, 0, 0, 50);
        // Drive north until tick 55, then stop for good.
        Plan plan = Plan.builder()
            .add((s, out) -> out.set(0, 1000, 8), StopCondition.untilTick(55))
            .build(StopDrive.STOP);
        Path path = new Path(20);
        plan.simulate(start, 0, 10, field, path);

        assertEquals(11, path.count());
        assertEquals(50, path.startTime());
        for (int k = 1; k <= 5; k++) assertEquals(0, path.groupAt(k), "tick " + k);
        for (int k = 6; k <= 10; k++) assertEquals(1, path.groupAt(k), "tick " + k);
        assertEquals(5.0, path.velocityAt(5), 1e-12);   // accelerating by 1 each tick
        assertEquals(3.0, path.velocityAt(6), 1e-12);   // the stop driver brakes by 2
        assertEquals(0.0, path.velocityAt(10), 1e-12);
        // The start state is never changed, and the held plan skips its finished segment.
        assertEquals(50, start.time);
        assertEquals(1, plan.skipDone(0, new RobotState(0, 0, 0, 0, 55)));
        assertEquals(0, plan.skipDone(0, new RobotState(0, 0, 0, 0, 54)));
    }

    @Test
    void outrunConditionEndsOnceTheWaveHasPassed() {
        // A bullet of speed 11 fired at tick 0 from (0, 0); the robot sits 80 px away.
        StopCondition passed = StopCondition.untilOutrun(0, 0, 0, 11);
        assertEquals(false, passed.isDone(new RobotState(80, 0, 0, 0, 9)));   // 99 < 80 + 25.46
        assertEquals(true, passed.isDone(new RobotState(80, 0, 0, 0, 10)));   // 110 > 105.46
    }
}
