/*
 * Estimates the range of bearings, seen from an origin, that a target can reach before a bullet
 * arrives, by simulating it orbiting both ways with OrbitDriver. pickBestBin then zeros the
 * feature sample's bins lying outside that range and picks the largest one left. minAngle and
 * maxAngle are results left in fields for callers to read after scan.
 */
package fnh.a.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import aim.gun.AimSolution;
import app.movement.Battlefield;
import app.movement.Kinematics;
import app.movement.MoveCommand;
import app.movement.RobotState;

public final class ExtentCalculator {

    /**
     * Works out to 63; OrbitDriver uses it to cap its wall-avoidance turning.
     */
    static final int maxSteps = (int) Math.ceil(62.83185307179586);
    public static final boolean clipEnabled = ExperimentSwitches.getBoolean("aim.clip", true);
    private final RobotState pos = new RobotState();
    private final MoveCommand vel = new MoveCommand();
    private final OrbitDriver driver = new OrbitDriver();
    public double minAngle, maxAngle;

    public ExtentCalculator() {}

    public ExtentCalculator scan(double originX, double originY,
                                 RobotState probe, double bulletSpeed,
                                 int timeOffset, Battlefield battlefield) {
        // Bearings use atan2(dx, dy), measured from the y axis, and all extents are relative to
        // this start bearing. Both extents start at 0, so the range always includes it.
        double startAngle = StrictMath.atan2(probe.x - originX, probe.y - originY);
        double range = Math.sqrt((probe.x - originX) * (probe.x - originX) + (probe.y - originY) *
                (probe.y - originY));
        minAngle = 0.0;
        maxAngle = 0.0;
        // Orbit both ways until the bullet catches up, tracking the reachable bearing range
        for (int dir = -1; dir <= 1; dir += 2) {
            driver.setup(originX, originY, dir, range, battlefield);
            pos.copyFrom(probe);
            // Each direction runs at most 150 ticks from a copy of the probe, so the probe itself
            // is left untouched.
            for (int t = 1; t <= 150; t++) {
                Kinematics.applyDrive(driver, pos, vel);
                Kinematics.advance(pos, vel, battlefield);
                double a = normalizeAngle(
                        StrictMath.atan2(pos.x - originX, pos.y - originY) - startAngle);
                if (a < minAngle) {
                    minAngle = a;
                }
                if (a > maxAngle) {
                    maxAngle = a;
                }
                double robotDist = Math.sqrt(
                        (pos.x - originX) * (pos.x - originX) + (pos.y - originY) * (pos.y - originY));
                // A bullet fired timeOffset ticks before tick 0 has flown bulletSpeed *
                // (timeOffset + t). At speed 14, offset 0 and a steady distance of 400, the orbit
                // stops at tick 29.
                if (robotDist <= bulletSpeed * (timeOffset + t)) {
                    break;
                }
            }
        }
        return this;
    }

    public AimSolution pickBestBin(AimSolution sample, RobotState probe,
                                     double bulletSpeed, long deltaTime,
                                     Battlefield battlefield) {
        double ex = sample.origin.getX();
        double ey = sample.origin.getY();
        scan(ex, ey, probe, bulletSpeed, (int) -deltaTime, battlefield);
        double startAngle = StrictMath.atan2(probe.x - ex, probe.y - ey);
        double range = Math.sqrt((probe.x - ex) * (probe.x - ex) + (probe.y - ey) * (probe.y - ey));
        // About 18 units of padding each side, e.g. 0.045 rad at range 400.
        double pad = Math.atan2(18.0, range);
        double[] values = sample.weights.clone();
        int best = -1;
        for (int i = 0; i < values.length; i++) {
            double a = normalizeAngle(sample.angles[i] - startAngle);
            if (a < minAngle - pad || a > maxAngle + pad) {
                values[i] = 0.0;
                continue;
            }
            if (best < 0 || values[i] > values[best]) {
                best = i;
            }
        }
        // With no bin in range, or none above zero, the input sample comes back unchanged.
        if (best < 0 || values[best] <= 0.0) {
            return sample;
        }
        return new AimSolution(sample.origin, sample.angles, values, sample.bulletOffsets, best);
    }

    private static double normalizeAngle(double a) {
        while (a > Math.PI) {
            a -= 6.283185307179586;
        }
        while (a < -Math.PI) {
            a += 6.283185307179586;
        }
        return a;
    }
}
