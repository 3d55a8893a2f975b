/*
 * Steers a simulated robot around an origin at a set radius, in the direction given by sign,
 * turning away from walls; ExtentCalculator uses it for its reachability scan.
 */
package fnh.a.aim;

import app.movement.Battlefield;
import app.movement.Driver;
import app.movement.MoveCommand;
import app.movement.RobotState;
import robocode.util.Utils;

final class OrbitDriver implements Driver {

    private double originX, originY;
    private double radius;
    private int sign;
    private Battlefield walls;

    OrbitDriver() {}

    void setup(double originX, double originY, int sign, double radius, Battlefield walls) {
        this.originX = originX;
        this.originY = originY;
        this.sign = sign;
        this.radius = radius;
        this.walls = walls;
    }

    @Override
    public void drive(RobotState s, MoveCommand cmd) {
        double dx = s.x - originX, dy = s.y - originY;
        // Relative radial error, clamped and halved to at most 0.5 rad. Radius 400 at distance 500
        // adds 0.125 rad, angling the heading inward.
        double error = (Math.sqrt(dx * dx + dy * dy) - radius) / radius;
        error = Math.max(-1.0, Math.min(1.0, error)) * 0.5;
        double a = StrictMath.atan2(dx, dy) + sign * (1.5707963267948966 + error);
        int n = 0;
        // Turn away from the walls until the point ahead is inside the field
        while (n < ExtentCalculator.maxSteps
                && !walls.contains(s.x + 120.0 * Math.sin(a), s.y + 120.0 * Math.cos(a), 20.0)) {
            a += sign * 0.05;
            n++;
        }
        double turn = Utils.normalRelativeAngle(a - s.heading);
        // Beyond a quarter turn it is shorter to reverse, so the heading flips by half a turn and
        // the drive goes backwards.
        if (Math.abs(turn) > 1.5707963267948966) {
            turn = Utils.normalRelativeAngle(turn + Math.PI);
            cmd.set(turn, -1000.0, 8.0);
        } else {
            cmd.set(turn, 1000.0, 8.0);
        }
    }
}
