package app.movement;

import fnh.a.e.aim.Wave;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.Collections;
import java.util.List;
import java.util.Random;

import robocode.Rules;

/**
 * Per-tick context for building movement plans: current state, battlefield,
 * orbit focus point and incoming waves.
 */
public final class MovePlanner {

    /**
     * Focus distance below which {@link #isCloseRange()} can hold.
     */
    static final double closeRange = ExperimentSwitches
            .getDouble("move.closeRange", 300);
    /**
     * Absolute match time before which {@link #isCloseRange()} can hold.
     */
    static final long closeRangeTime = ExperimentSwitches
            .getInt("move.closeRangeUntil", 100);
    /**
     * Current robot state this plan will start from.
     */
    public final MoveState state;
    /**
     * Battlefield for wall-avoiding geometry.
     */
    public final BattleField board;
    /**
     * Whether the given focus point is used; otherwise the field center is.
     */
    public final boolean enabled;
    /**
     * orbit center x
     */
    public final double centerX;
    /**
     * orbit center y
     */
    public final double centerY;
    /**
     * Enemy waves in flight.
     */
    public final List waves;
    /**
     * Wave that reaches the robot soonest, or null.
     */
    public final Wave nearestWave;
    /**
     * Starts as the shared empty list, which rejects additions; assign a new list before adding to
     * it.
     */
    public List hitWaves = Collections.emptyList();
    /**
     * Random source for tie-breaking.
     */
    public final Random random;
    /**
     * Largest step per trail point by which the focus follows the trail in {@link #finalDistance}.
     */
    public final double maxNudge;

    public MovePlanner(MoveState state,
                       BattleField board,
                       boolean enabled,
                       double focusX,
                       double focusY,
                       List waves,
                       Random random,
                       double maxNudge) {
        this.maxNudge = maxNudge;
        this.state = state;
        this.board = board;
        this.enabled = enabled;
        // When disabled, focusX and focusY are ignored and the field center is used.
        this.centerX = enabled ? focusX : (board.getWidth() / 2.0);
        this.centerY = enabled ? focusY : (board.getHeight() / 2.0);
        this.waves = waves;
        // Computed once from the constructor's state and waves.
        this.nearestWave = findNearestWave(state, waves);
        this.random = random;
    }

    /**
     * Wave with the shortest time until it reaches {@code state},
     * ignoring waves already past it.
     */
    static Wave findNearestWave(MoveState state, List waves) {
        Wave nearest = null;
        double soonest = Double.POSITIVE_INFINITY;
        for (Wave wave : (List<Wave>) waves) {
            double gap = state.distanceTo(wave.getOrigin().getX(), wave.getOrigin().getY())
                    + EndCondition.ROBOT_DIAGONAL - wave.distanceAt(state.time);
            if (gap < 0) continue;
            // With zero speed, eta is infinite or NaN, and both fail the comparison below, so such
            // waves are skipped.
            double eta = gap / wave.getSpeed();
            if (eta < soonest) {
                soonest = eta;
                nearest = wave;
            }
        }
        return nearest;
    }

    /**
     * Distance from the trail's last point to the focus point, where the focus
     * is pulled toward each trail point by up to maxNudge.
     */
    public double finalDistance(Trail trail) {
        double fx = centerX, fy = centerY;
        int lastIdx = trail.size() - 1;
        if (maxNudge > 0) {
            // Starts at 1, so the start sample never pulls the focus.
            for (int i = 1; i <= lastIdx; i++) {
                double ox = trail.xAt(i) - fx, oy = trail.yAt(i) - fy;
                double orbitDist = Math.sqrt(ox * ox + oy * oy);
                double step = Math.min(maxNudge,
                        Math.max(0, orbitDist - 36));
                // Guards the division when the focus sits exactly on the point.
                if (orbitDist > 0) {
                    fx += ox / orbitDist * step;
                    fy += oy / orbitDist * step;
                }
            }
        }
        return Math.hypot(trail.xAt(lastIdx) - fx, trail.yAt(lastIdx) - fy);
    }

    /**
     * True early in the match while the robot is within closeRange of the focus point.
     */
    public boolean isCloseRange() {
        // A closeRange of zero or less turns the check off.
        return enabled && closeRange > 0
                && state.time < closeRangeTime
                && state.distanceTo(centerX, centerY) < closeRange;
    }

    /**
     * Distance from the robot to (ex, ey), clamped to [300, 600].
     */
    public double safeDistance(double ex, double ey) {
        // A distance of 150 gives 300, and 800 gives 600.
        return Math.max(300, Math.min(600,state.distanceTo(ex,ey)));
    }

    /**
     * Full-speed orbit around the focus point in the given direction.
     */
    public Driver createOrbit(int direction) {
        return new OrbitDriver(
                centerX, centerY, direction, Rules.MAX_VELOCITY,
                safeDistance(centerX,centerY), board);
    }

    /**
     * Current direction of travel around the focus point, 1 or -1;
     * random when there is no sideways motion.
     */
    public int orbitDirection() {
        // Angle from the focus to the robot in Robocode heading convention (atan2 of dx, dy).
        double angleToEnemy = StrictMath.atan2(state.x - centerX, state.y - centerY);
        // Sideways speed around the focus. Its sign matches OrbitDriver's direction: direction 1
        // heads at angle + pi/2, where this is positive for forward speed.
        double orbit = state.velocity * StrictMath.sin(state.heading - angleToEnemy);
        return (orbit == 0) ? (random.nextBoolean() ? 1 : -1) : (orbit > 0 ? 1 : -1);
    }
}
