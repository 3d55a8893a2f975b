package fnh.a.e.aim;

import app.geometry.AngleMath;
import app.movement.Battlefield;

import robocode.Rules;
import robocode.util.Utils;

// Finds a bullet that intercepts a wave's bullet travelling along a given angle. Powers are tried
// from the cheapest; the first whose intercept leaves the aim angle inside the shadow its own
// path casts on the wave is chosen.
public final class HitChecker {
    /**
     * Powers must stay ascending, since the first success returns and so the cheapest working
     * power is chosen.
     */
    static final double[] POWERS = {0.1, 0.15, 0.2, 0.3, 0.4, 0.5};

    /**
     * This capacity matches the 160-tick search window below.
     */
    private final ShadowSegments shadowSegments = new ShadowSegments(160);

    // The result of the last successful solve.
    private double bestAngle;

    private double bestPower;
    private double bestMargin;
    private double bestTime;

    public static double minPower() {
        return POWERS[0];
    }

    public double aimAngle() {
        return bestAngle;
    }

    public double score() {
        return bestPower;
    }

    public double flightTime() {
        return bestTime;
    }

    // Returns false when no power yields an intercept whose shadow covers the aim angle.
    public boolean hits(Candidate wave, double aimAngle, double enemyX, double enemyY,
                         long fireTime, Battlefield battlefield) {
        double sin = Math.sin(aimAngle);
        double cos = Math.cos(aimAngle);
        double originX = wave.originX();
        double originY = wave.originY();
        double waveSpeed = wave.speed();
        long originTick = wave.fireTime();
        double waveOffset = Utils.normalRelativeAngle(aimAngle - wave.fireAngle);
        for (double power : POWERS) {
            double bulletSpeed = Rules.getBulletSpeed(power);
            // The search starts at the later of the two fire times.
            double lo = Math.max(fireTime, originTick);
            // The margin is the distance from the enemy to the wave's bullet minus the distance
            // our bullet has flown. A positive margin means the wave's bullet is not yet caught.
            if (hitMargin(lo, originX, originY, sin, cos, waveSpeed, originTick, enemyX, enemyY,
                    bulletSpeed, fireTime) <= 0) {
                return false;
            }
            double hi = lo + 160.0;
            // Bisect for the intercept tick when the bullet catches up within the horizon.
            if (!(hitMargin(hi, originX, originY, sin, cos, waveSpeed, originTick, enemyX, enemyY,
                    bulletSpeed, fireTime) > 0)) {
                // The loop keeps the margin positive at lo and not positive at hi. Sixty halvings
                // of 160 ticks go far below double resolution.
                for (int iter = 0; iter < 60; iter++) {
                    double mid = 0.5 * (lo + hi);
                    if (hitMargin(mid, originX, originY, sin, cos, waveSpeed, originTick, enemyX, enemyY,
                            bulletSpeed, fireTime) > 0) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
                double mid = 0.5 * (lo + hi);
                // Skip intercepts too close to the firing position.
                double impactX = originX + waveSpeed * (mid - originTick) * sin;
                double impactY = originY + waveSpeed * (mid - originTick) * cos;
                // Intercepts less than 40 units from the enemy are rejected.
                if (Math.hypot(impactX - enemyX, impactY - enemyY) < 40.0) {
                    continue;
                }
                double impactAngle = AngleMath.directionAngle(enemyX, enemyY, impactX, impactY);
                int horizon = (int) Math.ceil(mid - fireTime);
                shadowSegments.addSegments(wave, enemyX, enemyY, impactAngle, bulletSpeed,
                        fireTime, horizon, battlefield);
                double best = Double.NEGATIVE_INFINITY;
                // Each value is how far the aim offset lies inside one arc, and it is positive
                // only when inside. Cross-tick shadows are not used here.
                for (int i = 0; i < shadowSegments.count(); i++) {
                    best = Math.max(best, Math.min(waveOffset - shadowSegments.startAngle(i),
                            shadowSegments.endAngle(i) - waveOffset));
                }
                // The aim angle must lie at least 1e-6 radians inside some shadow.
                if (best >= 1e-6) {
                    this.bestAngle = impactAngle;
                    this.bestPower = power;
                    this.bestMargin = best;
                    this.bestTime = mid;
                    return true;
                }
            }
        }
        return false;
    }

    private static double hitMargin(double tick, double originX, double originY, double sin, double cos,
                                    double waveSpeed, long originTick, double enemyX, double enemyY,
                                    double bulletSpeed, long fireTime) {
        // This is the wave's bullet position along the aim angle at the given, possibly
        // fractional, tick.
        double radius = waveSpeed * (tick - originTick);
        return Math.hypot(originX + radius * sin - enemyX, originY + radius * cos - enemyY)
                - bulletSpeed * (tick - fireTime);
    }
}
