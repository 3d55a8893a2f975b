package app.movement;

/**
 * Mutable physics state of a robot at a point in time (x,y position, heading, velocity).
 * These components are advanced in place by the Physics helper class.
 */
public final class MoveState {

    // position
    public double x, y;

    // heading angle
    public double heading;

    // current velocity
    public double velocity;

    // heading the cached sin/cos were computed for
    double cachedHeading = Double.NaN;

    // trig cache sin of this.heading
    double cachedSin;
    // trig cache cos of this.heading
    double cachedCos;

    // the state time the tuple represents.
    public long time;

    public MoveState() {
    }

    public MoveState(double x, double y, double heading, double velocity, long time) {
        set(x, y, heading, velocity, time);
    }

    /**
     * Sets all fields of this MoveState.
     *
     * @param x - x coordinate
     * @param y - y coordinate
     * @param heading - radians
     * @param velocity - current speed
     * @param time - in ticks
     * @return this mutated reference of MoveState to be piped further.
     */
    public MoveState set(double x, double y, double heading, double velocity, long time) {
        // The trig cache is left alone; it stays valid because it is keyed on the heading value
        // itself.
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.velocity = velocity;
        this.time = time;
        return this;
    }

    /**
     * @param other source MoveState to copy
     * @return this updated MoveState
     */
    public MoveState copyFrom(MoveState other) {
        // The cache is not copied; the target recomputes it when its heading differs.
        return set(other.x, other.y, other.heading, other.velocity, other.time);
    }

    /**
     * True if the doubles of two MoveState are identical.
     * @param other state to compare with
     * @return state equivalance
     */
    public boolean sameAs(MoveState other) {
        // Bitwise comparison: NaN equals NaN, but 0.0 and -0.0 differ.
        return Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
                && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y)
                && Double.doubleToLongBits(heading) == Double.doubleToLongBits(other.heading)
                && Double.doubleToLongBits(velocity) == Double.doubleToLongBits(other.velocity)
                && time == other.time;
    }

    /**
     * Straight-line distance between this MoveState and (px,py).
     */
    public double distanceTo(double px, double py) {
        double dx = px - x, dy = py - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public String toString() {
        return "MoveState{t=" + time + ", x=" + x + ", y=" + y
                + ", heading=" + heading + ", v=" + velocity + '}';
    }
}
