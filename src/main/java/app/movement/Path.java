/*
 * Records one simulated trajectory as parallel arrays indexed by tick offset from startTime, with
 * sample 0 as the seed state. Plan.simulate fills it: reset seeds sample 0, and on each tick
 * addTime adds that tick's wall damage before append stores the new state with the damage since
 * the previous sample and the driver index. Readers query samples by index or by absolute tick,
 * and drawGroups draws runs of equal driver index in rotating colors.
 */
package app.movement;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Dense, allocation-reusable buffer of sampled robot states produced by simulating
 * a {@link Plan} for up to N ticks. Seven parallel arrays back storage; allocated
 * once and reused.
 */
public final class Path {

    /* parallel buffers; index 0 is the starting state */
    private final double[] xs;
    private final double[] ys;
    private final double[] headings;
    private final double[] velocities;
    private final int[] groups;            /** index of the driver that produced this sample */
    private final double[] elapsed;          /** wall damage taken since the previous sample */
    private final boolean[] wallFlags;      /** whether this sample was clamped to a wall */
    /**
     * Tick of sample 0; sample k is taken to be tick startTime + k.
     */
    private long startTime;
    /**
     * append has no bounds check, so at most capacity()+1 samples may be written; Plan.simulate
     * keeps to this by capping its depth.
     */
    private int size;
    /**
     * Sum of every addTime since reset; unlike pendingTicks, append does not clear it.
     */
    private double totalTime;

    /** Reusable state scratch used by {@link Plan#simulate} per-tick. */
    final RobotState current = new RobotState();
    /** Reusable command scratch used by {@link Plan#simulate} per-tick. */
    final MoveCommand command = new MoveCommand();
    /**
     * Damage added since the last append; the next sample takes it into elapsed and it is then
     * cleared.
     */
    private double pendingTicks;
    /**
     * Indexed by driver group modulo 4, so groups 0 and 4 share a color.
     */
    private static final Color[] COLORS = {new Color(120, 220, 120), new Color(240, 200, 80), new Color(120, 180, 255), new Color(240, 120, 200)};

    /**
     * @param n max samples to keep; allocates {@code n+1} slots so index 0 = start
     */
    public Path(int n) {
        xs = new double[n + 1];
        ys = new double[n + 1];
        headings = new double[n + 1];
        velocities = new double[n + 1];
        groups = new int[n + 1];
        elapsed = new double[n + 1];
        this.wallFlags = new boolean[n + 1];
    }

    /**
     * One less than the array length because slot 0 holds the start state.
     */
    public int capacity() {return xs.length - 1;}

    /** Copies the samples of {@code other}, as many as fit. */
    public void copyFrom(Path other) {
        // Capped at this buffer's length, so a longer source is cut off while totalTime still
        // covers the whole source; pendingTicks is not copied.
        int n = Math.min(other.size, xs.length);
        System.arraycopy(other.xs, 0, xs, 0, n);
        System.arraycopy(other.ys, 0, ys, 0, n);
        System.arraycopy(other.headings, 0, headings, 0, n);
        System.arraycopy(other.velocities, 0, velocities, 0, n);
        System.arraycopy(other.groups, 0, groups, 0, n);
        System.arraycopy(other.elapsed, 0, elapsed, 0, n);
        System.arraycopy(other.wallFlags, 0, wallFlags, 0, n);
        startTime = other.startTime;
        size = n;
        totalTime = other.totalTime;
    }

    /** Reset internal state and seed index 0 from {@code origin}. */
    void reset(RobotState origin, int group) {
        startTime = origin.time;
        size = 0;
        totalTime = 0D;
        // Cleared before the append so sample 0 records no damage.
        pendingTicks = 0D;
        append(origin, group);
        // Sample 0 never counts as a wall hit, even if origin still carries hitWall from an
        // earlier step.
        wallFlags[0] = false;
    }

    void append(RobotState state, int group) {
        xs[size] = state.x;
        ys[size] = state.y;
        headings[size] = state.heading;
        velocities[size] = state.velocity;
        groups[size] = group;
        elapsed[size] = pendingTicks;
        wallFlags[size] = state.hitWall;
        pendingTicks = 0D;
        size++;
    }

    /** Add wall damage {@code dt} to the running total and to the next sample. */
    void addTime(double dt) {
        totalTime += dt;
        pendingTicks += dt;
    }

    /**
     * Index of the first sample after the start with wall damage,
     * or -1 if there is none within {@link #count()}.
     */
    public int firstMovingIndex() {
        // Starts at 1 because sample 0 always has zero damage after reset.
        for (int k = 1; k < size; k++) if (elapsed[k] > 0D) return k;
        return -1;
    }

    public boolean isWallAt(int k) {return wallFlags[k];}

    /** Wall damage taken between the previous sample and sample {@code k}. */
    public double elapsedAt(int k) {return elapsed[k];}

    public int count() {return size;}

    public long startTime() {return startTime;}

    public double totalTime() {return totalTime;}

    /** Index of an absolute tick (e.g. wave start time); -1 if outside the simulated window. */
    public int indexOfTime(long t) {
        // E.g. startTime 100 with 30 samples: tick 105 gives 5 and tick 130 gives -1.
        long idx = t - startTime;
        return (idx < 0L || idx >= size) ? -1 : (int) idx;
    }

    public double xAt(int k) {return xs[k];}

    public double yAt(int k) {return ys[k];}

    public double headingAt(int k) {return headings[k];}

    public double velocityAt(int k) {return velocities[k];}

    public int groupAt(int k) {return groups[k];}

    public RobotState stateAt(int k, RobotState into) {
        // The tick is rebuilt from startTime rather than stored; hitWall on into is left as it
        // was.
        return into.set(xs[k], ys[k], headings[k], velocities[k], startTime + k);
    }

    /** Render {@code fromIndex..count()} as polylines, one color per driver group. */
    public void drawGroups(Graphics2D g, int fromIndex) {
        // Each pass finds the run i+1..j that shares one driver group and draws samples i..j, so
        // every run starts at the previous run's last sample and the line stays connected; samples
        // whose index is a multiple of 10 get a dot.
        int i = Math.max(0, fromIndex);
        while (i < size - 1) {
            int j = i + 1;
            while (j + 1 < size && groups[j + 1] == groups[i + 1]) j++;
            g.setColor(COLORS[groups[i + 1] % COLORS.length]);
            drawSegment(g, i, j + 1);
            for (int k = i + 1; k <= j; k++)
                if (k % 10 == 0) g.fillOval((int) xs[k] - 2, (int) ys[k] - 2, 4, 4);
            i = j;
        }
    }

    public void drawSegment(Graphics2D g, int from, int to) {
        int n = to - from;
        // A polyline needs at least two points; from is inclusive, to is exclusive, and
        // coordinates are truncated to ints.
        if (n < 2) return;
        int[] px = new int[n];
        int[] py = new int[n];
        for (int k = 0; k < n; k++) {
            px[k] = (int) xs[from + k];
            py[k] = (int) ys[from + k];
        }
        g.drawPolyline(px, py, n);
    }
}
