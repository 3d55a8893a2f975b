/*
 * Collects driver and anchor pairs in order and turns them into a Plan, copying both lists into
 * fresh arrays on each build, so later add calls don't change plans already built.
 */
package app.movement;

import java.util.ArrayList;
import java.util.List;

/** Append-only builder for {@link Plan}. Caller adds one segment at a time with its {@link StopCondition}. */
public final class PlanBuilder {

    private final List drivers = new ArrayList();
    private final List conditions = new ArrayList();

    /** Append one segment: a {@link Driver} that runs until {@code cond} becomes done. */
    public PlanBuilder add(Driver driver, StopCondition cond) {
        // Both lists grow together, keeping each anchor at its driver's index.
        drivers.add(driver);
        conditions.add(cond);
        return this;
    }

    /** Finalise the plan with a fallback {@link Driver} for when all segments are consumed. */
    public Plan build(Driver fallback) {
        return new Plan((Driver[]) drivers.toArray(new Driver[0]),
            (StopCondition[]) conditions.toArray(new StopCondition[0]),
            fallback);
    }
}
