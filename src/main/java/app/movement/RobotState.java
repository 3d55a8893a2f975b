/*
 * Holds one tick of robot state; Kinematics mutates it in place and planners copy it between
 * scratch objects. set and copyFrom cover position, heading, velocity and time only; they leave
 * hitWall and the sin/cos cache untouched.
 */
package app.movement;

/**
 * Mutable physical state of the robot at one discrete tick: position, heading, velocity, tick count.
 * The single state object the planner copies around during simulation.
 */
public final class RobotState {

    /** World coordinates in pixels. */
    public double x, y;
    /** Heading in radians; 0 = north, increases clockwise (matches Robocode). */
    public double heading;
    /** Signed speed; negative means moving backward relative to heading. */
    public double velocity;

    /** Sin/cos cache keyed by heading; sentinel NaN forces recompute on first use. */
    double cachedHeading = Double.NaN;
    /**
     * Valid only while cachedHeading equals heading; Kinematics refreshes them whenever the
     * heading changes.
     */
    double cachedSin, cachedCos;
    /**
     * Tick number; Kinematics.advance adds one per step.
     */
    public long time;
    /** True if the most recent {@code Kinematics.advance()} clamped position to a wall. */
    public boolean hitWall;

    public RobotState() {}

    public RobotState(double x, double y, double heading, double velocity, long time) {
        set(x, y, heading, velocity, time);
    }

    public RobotState set(double x, double y, double heading, double velocity, long time) {
        this.x = x;
        this.y = y;
        this.heading = heading;
        this.velocity = velocity;
        this.time = time;
        return this;
    }

    /**
     * hitWall is not copied; Kinematics.advance rewrites it on each step.
     */
    public RobotState copyFrom(RobotState other) {
        return set(other.x, other.y, other.heading, other.velocity, other.time);
    }

    /** Bitwise-equal comparison treating NaN as equal. */
    public boolean equalsState(RobotState other) {
        // Compares raw bits, so 0.0 and -0.0 differ; hitWall and the cache are ignored.
        return Double.doubleToLongBits(x) == Double.doubleToLongBits(other.x)
            && Double.doubleToLongBits(y) == Double.doubleToLongBits(other.y)
            && Double.doubleToLongBits(heading) == Double.doubleToLongBits(other.heading)
            && Double.doubleToLongBits(velocity) == Double.doubleToLongBits(other.velocity)
            && time == other.time;
    }

    /** Distance from this state to (qx, qy). */
    public double distanceTo(double qx, double qy) {
        double dx = qx - x, dy = qy - y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public String toString() {
        return "MoveState{t=" + time + ", x=" + x + ", y=" + y
            + ", heading=" + heading + ", v=" + velocity + '}';
    }
}
