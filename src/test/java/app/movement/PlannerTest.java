/*
 * Checks that the planner keeps its chosen candidate until a rival outscores it by more than the
 * switch margin. A generator offers two identical stop plans labelled "a" and "b", and one
 * contributor scores them from the scoreA and scoreB fields. Each step changes those fields and
 * then calls choose again with a later tick.
 */
package app.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class PlannerTest {
    private double scoreA, scoreB;

    @Test
    void keepsItsPlanUnlessAnotherBeatsItByTheMargin() {
        CandidateGenerator twoPlans = (surfer, out) -> {
            out.add(new Candidate("a", Plan.builder().add(StopDrive.STOP, StopCondition.NEVER).build(StopDrive.STOP)));
            out.add(new Candidate("b", Plan.builder().add(StopDrive.STOP, StopCondition.NEVER).build(StopDrive.STOP)));
        };
        Contributor byLabel = new Contributor() {
            public String name() { return "test"; }
            public double value(Candidate c, Surfer s) { return c.label.equals("a") ? scoreA : scoreB; }
        };
        Planner planner = new Planner(List.of(twoPlans), List.of(byLabel));
        planner.setSwitchMargin(0.05);

        // On the first call, "a" wins because its 1.0 beats 0.9.
        scoreA = 1.0; scoreB = 0.9;
        Candidate first = planner.choose(surfer(1));
        assertEquals("a", first.label);

        scoreB = 1.04;   // better, but not by the margin: the plan is held
        assertSame(first, planner.choose(surfer(2)));

        scoreB = 1.06;   // beats the held plan by more than the margin
        assertEquals("b", planner.choose(surfer(3)).label);
    }

    /**
     * Each call builds a fresh surfer at the same spot on an 800x600 field with an empty list.
     * Only the tick differs between calls.
     */
    private static Surfer surfer(long time) {
        return new Surfer(new RobotState(400, 300, 0, 0, time), Battlefield.create(800, 600), false, 0, 0,
            Collections.emptyList(), new Random(1), 0);
    }
}
