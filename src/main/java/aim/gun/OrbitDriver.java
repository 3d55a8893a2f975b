package aim.gun;

import app.movement.BattleField;
import app.movement.Command;
import app.movement.Driver;
import app.movement.MoveState;
import robocode.util.Utils;

/**
 * A {@link Driver} that orbits a fixed point, steering toward a set distance
 * and turning away from the walls.
 */

final class OrbitDriver implements Driver {

    private double orbitSx;
    private double orbitSy;
    // Orbit direction: -1 or 1.
    private int dir;
    private double currentDistance;
    private BattleField field;

    void setup(final double sx, final double sy, final int dir, final double currentDistance, final BattleField field) {
        orbitSx = sx;
        orbitSy = sy;
        this.dir = dir;
        this.currentDistance = currentDistance;
        this.field = field;
    }

    @Override
    public void drive(MoveState state, Command currentGoal) {

        double dx = state.x - orbitSx;
        double dy = state.y - orbitSy;
        // Relative distance error, clamped to [-1, 1].
        double error = Math.max(-1.0, Math.min(1.0, (Math.sqrt(dx * dx + dy * dy) - currentDistance) / currentDistance));

        // Perpendicular to the centre, bent to correct the distance.
        double heading = StrictMath.atan2(dx, dy)
                + dir * (Math.PI / 2 + error * 0.5);

        // Turn until a point 120 ahead lies inside the field.
        for (int i = 0; i < AngleRangeSolver.maxSteps; heading += dir * 0.05, ++i) {

            if (field.isInside(
                    state.x + 120 * StrictMath.sin(heading),
                    state.y + 120 * StrictMath.cos(heading),
                    20.0
            )) {
                break;
            }
        }

        double relHeading = Utils.normalRelativeAngle(heading - state.heading);
        // Reversing keeps the turn within a quarter circle: relHeading + PI, normalised, lies in
        // [-PI/2, PI/2].
        if (Math.abs(relHeading) > Math.PI / 2) {
            // Drive backwards when the heading lies behind.
            currentGoal.set(Utils.normalRelativeAngle(relHeading + Math.PI), -1000.0, 8.0);
        } else {
            currentGoal.set(relHeading, 1000.0, 8.0);
        }

    }

}
