package fnh.a.e.aim;

import app.geometry.AngleMath;
import fnh.a.gunstats.BulletMath;
import app.movement.BattleField;
import app.movement.MoveState;
import fnh.a.tracking.Bullet2;

import java.util.Arrays;

import robocode.util.Utils;

// A bullet viewed as a wave, with angles measured from the direction from its origin to the
// target's position at construction.

public final class Wave extends Bullet2 {
    /**
     * This angle is fixed at construction, from the origin to the target's position then.
     */
    final double fireAngle;
    final int direction;
    final double maxEscape;
    final double angleOffset;
    Bins bins;
    double[] binScores;
    final double startX;
    final double startY;
    final double startHeading;
    final double startVelocity;
    double risk;
    BattleField battleField;
    // Recorded states by slot; slots not yet reported stay NaN.
    final double[] stateX = new double[4];
    final double[] stateY = new double[4];
    final double[] stateHeading = new double[4];
    final double[] stateVelocity = new double[4];
    final double[] cachedX = new double[4];
    final double[] cachedY = new double[4];
    double cachedRisk = Double.NaN;
    Bins[] binSets;
    final AngleRange angleRange = new AngleRange();
    final IntervalSet shadows = new IntervalSet();
    // Shadows that count at half weight.
    final IntervalSet partialShadows = new IntervalSet();
    double minAngle;
    double maxAngle;
    double[] sampleAngles;
    int[] sampleBins;
    double hitAngle = Double.NaN;
    int lastIndex = -1;
    boolean hitTaken;
    boolean flagged;
    boolean closed;
    int[] sampleCounts;
    StringBuilder trace;
    double lastAngle = Double.NaN;
    private boolean hasActualDamage;
    private double actualDamage;
    boolean resolved;
    boolean hit;
    boolean scored;
    double minScore;
    double meanScore;
    double chosenScore = Double.NaN;

    // Weight of the recorded hit in the danger estimate.
    double hitWeight;


    void setState(int index, MoveState state) {
        stateX[index] = state.x;
        stateY[index] = state.y;
        stateHeading[index] = state.heading;
        stateVelocity[index] = state.velocity;
    }

    public void setActualDamage(boolean hasDamage, double damage) {
        hasActualDamage = hasDamage;
        actualDamage = damage;
    }

    public boolean hasActualDamage() {
        return hasActualDamage;
    }

    public void markClosed() {
        closed = true;
    }

    public Wave(Bullet2 bullet, MoveState state, int dir) {
        super(bullet.getOwnerName(), bullet.getOrigin(), bullet.getPower(), bullet.getFireTime());
        // Only positions and cached positions start as NaN. Heading and velocity slots start at 0.
        Arrays.fill(stateX, Double.NaN);
        Arrays.fill(stateY, Double.NaN);
        Arrays.fill(cachedX, Double.NaN);
        Arrays.fill(cachedY, Double.NaN);
        fireAngle = AngleMath.directionAngle(origin.x(), origin.y(), state.x, state.y);
        angleOffset = AngleMath.scaledSinDifference(state.velocity, state.heading, fireAngle);
        // The direction takes the sign of angleOffset, with dir passed as the fallback.
        direction = AngleMath.signOrDefault(angleOffset, dir);
        maxEscape = AngleMath.asinOfRatio(speed());
        startX = state.x;
        startY = state.y;
        startHeading = state.heading;
        startVelocity = state.velocity;
    }

    public double originX() {
        return origin.x();
    }

    public double originY() {
        return origin.y();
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

    public double hitAngle() {
        return hitAngle;
    }

    public double hitWeight() {
        return hitWeight;
    }

    public Bins bins() {
        return bins;
    }

    public double distanceTravelled(long time) {
        // The distance is linear in ticks and zero at the fire time. For example, speed 11 for 10
        // ticks gives 110.
        return speed() * (time - fireTime);
    }

    public double angleFactor(double absoluteAngle) {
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

    public double dangerFor(AngleRange arm) {
        // The result is clamped so shadow loss can never push the danger below zero.
        double danger = Math.max(0.0, binMass(arm) - shadowLoss(arm));
        if (!SharpAimModel.moveSharp || hitWeight <= 0.0) {
            return danger;
        }
        // Blend in whether the recorded hit angle falls within the range.
        double hit = !hitTaken
                && covers(arm, hitAngle) ? 1.0 : 0.0;
        if (hit > 0.0 && hasActualDamage) {
            // Scale the hit by the actual damage relative to the bullet's value.
            double b = SharedStats.current().blend();
            // With b = 0 the hit counts fully. With b = 0.5 and damage half the bullet's value, it
            // counts 0.75.
            hit = 1.0 - b + b * actualDamage / bulletValue();
        }
        // A hitWeight of 1 uses only the hit, and a hitWeight of 0 uses only the bin danger.
        return hitWeight * hit + (1.0 - hitWeight) * danger;
    }

    public boolean covers(AngleRange arm, double absoluteAngle) {
        if (arm.isEmpty() || Double.isNaN(absoluteAngle)) {
            return false;
        }
        double relative = Utils.normalRelativeAngle(absoluteAngle - fireAngle);
        // Both bounds are inclusive, and no wrap past ±π is handled.
        return relative >= arm.getMin() && relative <= arm.getMax();
    }

    public boolean hasHit() {
        return hitTaken;
    }

    public double bulletValue() {
        return BulletMath.bulletValue(power);
    }

    public boolean canReach(double x, double y, long time) {
        double dx = x - origin.x();
        double dy = y - origin.y();
        // This is true only once the radius has passed every box corner, which is the same test
        // addTarget uses to return false.
        return distanceTravelled(time) > Math.sqrt(dx * dx + dy * dy) + AngleRange.halfDiagonal;
    }
}
