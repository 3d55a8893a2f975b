package fnh.a.e.aim;

import app.geometry.AngleMath;
import fnh.a.gunstats.BulletMath;
import app.movement.Battlefield;
import app.movement.RobotState;
import fnh.a.tracking.Bullet2;

import java.util.Arrays;

import robocode.util.Utils;

// A bullet viewed as a wave, with angles measured from the direction from its origin to the
// target's position at construction.

public final class Candidate extends Bullet2 {
    /**
     * This angle is fixed at construction, from the origin to the target's position then.
     */
    final double fireAngle;
    final int direction;
    final double maxEscape;
    final double lateralVelocity;
    Distribution bins;
    double[] binScores;
    final double x;
    final double y;
    final double heading;
    final double velocity;
    double predictedDanger;
    Battlefield battlefield;
    // Recorded states by slot (segments 1..10 are read); slots not yet reported stay NaN.
    final double[] xs = new double[11];
    final double[] ys = new double[11];
    final double[] headings = new double[11];
    final double[] velocities = new double[11];
    // The enemy's position and heading at the same slots.
    final double[] originXs = new double[11];
    final double[] originYs = new double[11];
    final double[] fireHeadings = new double[11];
    double referenceHeading = Double.NaN;
    double turnRate;
    final double[] cachedX = new double[4];
    final double[] cachedY = new double[4];
    double cachedRisk = Double.NaN;
    double shadowedDanger;
    Distribution[] predictions;
    final AngleRange angleRange = new AngleRange();
    final IntervalSet shadows = new IntervalSet();
    // Shadows that count at half weight.
    final IntervalSet partialShadows = new IntervalSet();
    double minAngle;
    double maxAngle;
    // The wave's movement features, for the enemy-aim trees.
    double[] features;
    double[] hypothesisAngles;
    int[] hypothesisContexts;
    double chosenAngle = Double.NaN;
    int chosenContext = -1;
    boolean hitShadowed;
    boolean interceptFired;
    boolean interceptDestroyed;
    boolean closed;
    int[] traceCounts;
    StringBuilder traceSequence;
    double observedAngle = Double.NaN;
    boolean resolved;
    boolean hit;
    boolean scored;
    double minScore;
    double meanScore;
    double chosenScore = Double.NaN;

    // Weight of the recorded hit in the danger estimate.
    double chosenRate;
    // Unique per wave; the tick it reaches us; whether our gun has a shot at it this tick.
    long id;
    long time;
    private boolean shot;
    double shotPower;


    void setState(int index, RobotState state) {
        xs[index] = state.x;
        ys[index] = state.y;
        headings[index] = state.heading;
        velocities[index] = state.velocity;
    }

    public void markClosed() {
        closed = true;
    }

    public Candidate(Bullet2 bullet, RobotState state, int dir) {
        super(bullet.getOwnerName(), bullet.getOrigin(), bullet.getPower(), bullet.getFireTime());
        // Positions, the enemy readings and cached positions start as NaN. Our heading and velocity
        // slots start at 0.
        Arrays.fill(xs, Double.NaN);
        Arrays.fill(ys, Double.NaN);
        Arrays.fill(originXs, Double.NaN);
        Arrays.fill(originYs, Double.NaN);
        Arrays.fill(fireHeadings, Double.NaN);
        Arrays.fill(cachedX, Double.NaN);
        Arrays.fill(cachedY, Double.NaN);
        fireAngle = AngleMath.directionAngle(origin.getX(), origin.getY(), state.x, state.y);
        lateralVelocity = AngleMath.scaledSinDifference(state.velocity, state.heading, fireAngle);
        // The direction takes the sign of lateralVelocity, with dir passed as the fallback.
        direction = AngleMath.signOrDefault(lateralVelocity, dir);
        maxEscape = AngleMath.asinOfRatio(speed());
        x = state.x;
        y = state.y;
        heading = state.heading;
        velocity = state.velocity;
    }

    public double originX() {
        return origin.getX();
    }

    public double originY() {
        return origin.getY();
    }

    public long fireTime() {
        return fireTime;
    }

    public int direction() {
        return direction;
    }

    public double fireAngle() {
        return fireAngle;
    }

    public double maxEscape() {
        return maxEscape;
    }

    public double angle() {
        return chosenAngle;
    }

    public double weight() {
        return chosenRate;
    }

    public Distribution bins() {
        return bins;
    }

    public double distanceTravelled(long time) {
        // The distance is linear in ticks and zero at the fire time. For example, speed 11 for 10
        // ticks gives 110.
        return speed() * (time - fireTime);
    }

    public double bearingOffset(double absoluteAngle) {
        return offsetFactor(Utils.normalRelativeAngle(absoluteAngle - fireAngle));
    }

    public double offsetFactor(double factor) {
        return AngleMath.scaledRatio(factor, direction, maxEscape);
    }

    public double binMass(AngleRange arm) {
        if (arm.isEmpty()) {
            return 0.0;
        }
        // The two factors may be in either order, depending on direction.
        return bins.massBetween(offsetFactor(arm.getMin()), offsetFactor(arm.getMax()));
    }

    // The shadowed mass within the range; partial shadows count half.
    public double shadowLoss(AngleRange arm) {
        if (arm.isEmpty() || (shadows.isEmpty() && partialShadows.isEmpty())) {
            return 0.0;
        }
        double loss = shadows.measure(this, arm.getMin(), arm.getMax());
        if (!partialShadows.isEmpty()) {
            loss += 0.5 * partialShadows.measure(this, arm.getMin(), arm.getMax());
        }
        return loss;
    }

    public double hitChance(AngleRange arm) {
        // The result is clamped so shadow loss can never push the danger below zero.
        double danger = Math.max(0.0, binMass(arm) - shadowLoss(arm));
        if (!SharpAimer.useSharpMove || chosenRate <= 0.0) {
            return danger;
        }
        // Blend in whether the recorded hit angle falls within the range.
        double hit = !hitShadowed
                && covers(arm, chosenAngle) ? 1.0 : 0.0;
        // A chosenRate of 1 uses only the hit, and a chosenRate of 0 uses only the bin danger.
        return chosenRate * hit + (1.0 - chosenRate) * danger;
    }

    public boolean covers(AngleRange arm, double absoluteAngle) {
        if (arm.isEmpty() || Double.isNaN(absoluteAngle)) {
            return false;
        }
        double relative = Utils.normalRelativeAngle(absoluteAngle - fireAngle);
        // Both bounds are inclusive, and no wrap past ±π is handled.
        return relative >= arm.getMin() && relative <= arm.getMax();
    }

    public boolean isIgnored() {
        return hitShadowed;
    }

    public double scale() {
        return BulletMath.bulletValue(power);
    }

    public boolean passesAt(double x, double y, long time) {
        double dx = x - origin.getX();
        double dy = y - origin.getY();
        // This is true only once the radius has passed every box corner, which is the same test
        // addTarget uses to return false.
        return distanceTravelled(time) > Math.sqrt(dx * dx + dy * dy) + AngleRange.halfDiagonal;
    }

    public long id() {
        return id;
    }

    public long time() {
        return time;
    }

    // Whether our gun has a shot at this wave this tick, and at which power.
    public void setShot(boolean shot, double power) {
        this.shot = shot;
        shotPower = power;
    }

    public boolean isActive() {
        return shot;
    }

    // We fired an intercept at this wave.
    public void resolve() {
        interceptFired = true;
    }
}
