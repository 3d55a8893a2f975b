/*
 * Sequences drivers: segment i runs until its StopCondition reports done, then control passes to the next
 * segment, and after the last one to the fallback. simulate replays this on a copy of the seed
 * state and writes every tick into a Path, using that path's own scratch state and command.
 */
package app.movement;

/**
 * Immutable plan of movement commands. A plan consists of successive driver segments
 * each gated by an {@link StopCondition} trigger. Once segments are consumed, commands fall
 * through to the {@code fallback} driver.
 */
public final class Plan {

    private final Driver[] drivers;
    private final StopCondition[] conditions;
    private final Driver fallback;

    /**
     * drivers and conditions are index-aligned; PlanBuilder always adds them in pairs.
     */
    Plan(Driver[] drivers, StopCondition[] conditions, Driver fallback) {
        this.drivers = drivers;
        this.conditions = conditions;
        this.fallback = fallback;
    }

    /** Compose a plan one segment at a time. The {@code conditions} are run in order as the simulation advances. */
    public static PlanBuilder builder() {return new PlanBuilder();}

    /** Number of {@link Driver#drive} segments {@link #driverAt} can resolve before falling back. */
    public int driverCount() {return drivers.length;}

    /** Advance {@code index} past every segment whose {@link StopCondition#isDone(RobotState)} returns true. */
    public int skipDone(int index, RobotState state) {
        while (index < conditions.length && conditions[index].isDone(state)) index++;
        return index;
    }

    /** The {@link Driver} that drives {@code index} — or {@link #fallback} when past the segment list. */
    public Driver driverAt(int index)  {return index < drivers.length ? drivers[index] : fallback;}

    /** The driver in use at segment {@code index} and how far the plan has got, e.g. "GoToDrive@1a2b 1/3". */
    public String describe(int index) {return driverAt(index) + " " + Math.min(index, drivers.length) + "/" + drivers.length;}

    /**
     * Simulate this plan up to {@code maxDepth} ticks (at most the path's capacity),
     * adding each tick's wall damage with {@link Path#addTime} and each sample with {@link Path#append}.
     */
    public void simulate(RobotState seed, int currentIndex, int maxDepth, Battlefield box, Path out) {
        // Works on the path's scratch state, so seed is never changed.
        RobotState state = out.current.copyFrom(seed);
        MoveCommand cmd = out.command;
        int index = currentIndex;
        // Sample 0 is tagged with the starting index before any anchor is checked.
        out.reset(seed, index);
        // E.g. maxDepth 50 into a Path of capacity 40 runs 40 ticks and leaves 41 samples.
        int depth = Math.min(maxDepth, out.capacity());
        for (int tick = 0; tick < depth; tick++) {
            // Anchors are checked against the state before this tick's move, and the index never
            // goes back; once past every condition, driverAt returns the fallback.
            index = skipDone(index, state);
            Kinematics.applyDrive(driverAt(index), state, cmd);
            // Damage is added before the append, so it lands on the sample for the same tick.
            out.addTime(Kinematics.advance(state, cmd, box));
            out.append(state, index);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Plan[");
        for (Driver d : drivers) sb.append(d).append(", ");
        sb.append("then ").append(fallback).append(']');
        return sb.toString();
    }
}
