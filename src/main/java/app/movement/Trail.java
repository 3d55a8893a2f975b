package app.movement;

import java.awt.Color;
import java.awt.Graphics2D;

/**
 * Recorded simulated path: per-tick position, heading, velocity and the plan
 * step index that produced each sample.
 */
public final class Trail {

    /**
     * Colors per plan step index, cycled.
     */
    private static final Color[] COLORS = {
            new Color(120, 220, 120), new Color(240, 200, 80),
            new Color(120, 180, 255), new Color(240, 120, 200)};

    private final double[] xs, ys, headings, velocities;
    private final int[] groups;
    private final double[] gaps;
    private long startTime;
    private int count;
    private double totalDistance;
    /**
     * Scratch objects used by Plan.simulate, so one trail serves one simulation at a time.
     */
    final MoveState scratchState = new MoveState();
    final Command scratchAction = new Command();

    // amount added since the last appended sample
    private double pendingDistance;

    /**
     * @param capacity number of simulated ticks; one extra slot holds the start state.
     */
    public Trail(int capacity) {
        // One slot more than capacity, for the start sample written by reset.
        xs = new double[capacity + 1];
        ys = new double[capacity + 1];
        headings = new double[capacity + 1];
        velocities = new double[capacity + 1];
        groups = new int[capacity + 1];
        gaps = new double[capacity + 1];
    }

    public int capacity() {
        return xs.length - 1;
    }

    /**
     * Copies the recorded samples of {@code src}.
     */
    public void copyFrom(Trail src) {
        // Truncates to this trail's size when the source holds more samples.
        int len = Math.min(src.count, xs.length);
        System.arraycopy(src.xs, 0, xs, 0, len);
        System.arraycopy(src.ys, 0, ys, 0, len);
        System.arraycopy(src.headings, 0, headings, 0, len);
        System.arraycopy(src.velocities, 0, velocities, 0, len);
        System.arraycopy(src.groups, 0, groups, 0, len);
        System.arraycopy(src.gaps, 0, gaps, 0, len);
        startTime = src.startTime;
        count = len;
        totalDistance = src.totalDistance;
    }

    /**
     * @param state   The start state
     * @param groupId plan step index of the start sample
     */
    void reset(MoveState state, int groupId) {
        startTime = state.time;
        count = 0;
        totalDistance = 0;
        pendingDistance = 0;
        // The start sample always gets a gap of 0.
        append(state, groupId);
    }

    /**
     * No bounds check: more than capacity + 1 appends since reset throws. Plan.simulate caps its
     * ticks at capacity for this reason.
     */
    void append(MoveState state, int groupId) {
        xs[count] = state.x;
        ys[count] = state.y;
        headings[count] = state.heading;
        velocities[count] = state.velocity;
        groups[count] = groupId;
        // Each sample holds the amount added since the previous sample. In Plan.simulate this is
        // the wall damage from Physics.advance.
        gaps[count] = pendingDistance;
        pendingDistance = 0;
        count++;
    }

    void addDistance(double distance) {
        totalDistance += distance;
        pendingDistance += distance;
    }

    /**
     * First index after the start whose sample carries a positive added amount, or -1.
     */
    public int findNextPause() {
        // Starts at 1 because the start sample's gap is always 0.
        for (int i = 1; i < count; i++) {
            if (gaps[i] > 0) return i;
        }
        return -1;
    }

    public int size() {
        return count;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Sum of all amounts added since the last reset.
     */
    public double getTotalDistance() {
        return totalDistance;
    }

    /**
     * Index of the time's sample, or -1 if outside this trail.
     */
    public int indexAt(long time) {
        long idx = time - startTime;
        return idx >= 0 && idx < count ? (int) idx : -1;
    }

    public double xAt(int i) {
        return xs[i];
    }

    public double yAt(int i) {
        return ys[i];
    }

    public double headingAt(int i) {
        return headings[i];
    }

    public double velocityAt(int i) {
        return velocities[i];
    }

    /**
     * Plan step index that produced sample {@code i}.
     */
    public int groupAt(int i) {
        return groups[i];
    }

    /**
     * Writes the state stored at sample {@code i} into {@code dst}.
     */
    public MoveState stateAt(int i, MoveState dst) {
        // Time is rebuilt as startTime + i, relying on one sample per tick.
        return dst.set(xs[i], ys[i], headings[i], velocities[i], startTime + i);
    }

    /**
     * Draws the path from {@code startIndex} on, colored by plan step, with a dot every 10 samples.
     */
    public void drawGroups(Graphics2D g, int startIndex) {
        int i = Math.max(0, startIndex);
        while (i < count - 1) {
            // A stretch takes the group of the samples it runs into, so the step change shows at
            // its first new sample.
            int group = groups[i + 1];
            int end = i + 1;
            while (end + 1 < count && groups[end + 1] == group) end++;
            g.setColor(COLORS[group % COLORS.length]);
            // end + 1 is exclusive, so consecutive stretches share their joint point and the line
            // has no gaps.
            drawSegment(g, i, end + 1);
            for (int s = i + 1; s <= end; s++) {
                // Dots sit on indices that are multiples of 10, counted from the trail start.
                if (s % 10 == 0) g.fillOval((int) xs[s] - 2, (int) ys[s] - 2, 4, 4);
            }
            i = end;
        }
    }

    /**
     * Polyline with indices [{@code from}, {@code to}).
     */
    public void drawSegment(Graphics2D g, int from, int to) {
        int n = to - from;
        // Fewer than two points draw nothing.
        if (n < 2) return;
        int[] px = new int[n], py = new int[n];
        for (int k = 0; k < n; k++) {
            px[k] = (int) xs[from + k];
            py[k] = (int) ys[from + k];
        }
        g.drawPolyline(px, py, n);
    }

}
