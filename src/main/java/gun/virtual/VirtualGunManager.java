/*
 * Scores a set of candidate aiming methods against our own fired bullets by following each bullet
 * as a virtual wave. computeGunAngles must run before trackFiredBullet: it fixes the firing
 * position, bearing, escape angle and every gun's relative angle, and sets the active flag that
 * tracking needs. recordScan widens each wave's observed escape interval while the wave crosses
 * the enemy and scores it once it has passed, feeding plain, squared, cross, difference and
 * decayed sums. advantageOver and correlation turn those sums into z-scores for chooseGun. Hit and
 * interception callbacks find waves by bullet equality, feeding the anti-surfer model and the
 * per-gun interception counts.
 */
package gun.virtual;

import aim.gun.AimSolution;
import app.gun.virtual.GunType;
import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.tracking.Wave;
import app.geometry.Angles;
import app.geometry.MathUtil;
import app.geometry.Point;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * Per-wave virtual-gun bookkeeping.
 *
 * <p>For each bullet fired, the aim of every candidate gun type is recorded with a virtual wave.
 * While the wave crosses the enemy, the angular extent of the enemy's 36-unit box is observed; once
 * the wave has passed, each gun scores a hit iff its angle lies within that interval. The scores
 * and the counts of intercepted bullets choose the gun to aim with.
 */
public final class VirtualGunManager {
    /**
     * Every per-gun array below is sized by this count and indexed by the gun type's ordinal.
     */
    static final int gunCount = GunType.all().length;

    /** Advantage over drawn, in standard errors, needed to switch to the peak or reflect gun. */
    static final double peakZ = ExperimentSwitches.getDouble("aim.peakZ", 1.5);
    /** Lower advantage threshold for staying with that gun while it is in use. */
    static final double peakStayZ = ExperimentSwitches.getDouble("aim.peakStayZ", 0.5);
    /** Allows choosing the reflect virtual gun. */
    static final boolean reflectGun = ExperimentSwitches.getBoolean("aim.reflectGun", true);
    /** Half-diagonal of the 36-unit robot box: distance margin for a wave crossing the enemy. */
    private static final double tolerance = 18.0 * Math.sqrt(2);
    /** Half-life of the decayed scores, in waves. */
    private static final double halfLife = 150;
    /** Number of recent enemy velocities averaged for the averaged-linear gun. */
    private static final int historySize = 16;

    /**
     * Fed only by onBulletHitEnemy and read in computeGunAngles; reset does not clear it, so it
     * spans rounds.
     */
    private final AntiSurferModel antiSurfer = new AntiSurferModel();

    /** Per-wave weight decay, derived from the half-life. */
    private final double decay = Math.pow(0.5, 1.0 / halfLife);

    // The current wave's gun angles, relative to the bearing to the enemy
    private final double[] gunAngles = new double[gunCount];
    /** Reflect gun angle relative to the bearing, or NaN if unknown. */
    private double reflectAngle = Double.NaN;
    /**
     * Set by computeGunAngles, cleared by reset and clearPending; trackFiredBullet records nothing
     * while it is false.
     */
    private boolean active;
    /**
     * These four values come from the latest computeGunAngles call and are copied into each
     * tracked wave; sourcePos and bulletSpeed also drive simulateAim.
     */
    private Point sourcePos;
    private double absoluteBearing;
    /**
     * Scales the random gun's draws and the anti-surfer factors of candidate angles.
     */
    private double maxEscapeAngle;
    private double bulletSpeed;
    /** Escape direction at the lock-in, reused for all virtual bullets of the wave. */
    private int direction = 1;
    /** The current wave's candidate angles (relative to the bearing) and weights. */
    private double[] sampleAngles;
    /**
     * Parallel to sampleAngles; both are cloned into each wave, so rewriting them later leaves
     * tracked waves unchanged.
     */
    private double[] sampleWeights;
    /** Recent enemy velocities, cyclic, for the averaged-linear gun. */
    private final double[] energyRing = new double[historySize];
    /**
     * Filled slots, at most historySize; averageEnergy divides by it.
     */
    private int energyCount;
    /**
     * Next slot to overwrite, wrapping modulo historySize.
     */
    private int energyIndex;

    /** Virtual waves in flight, awaiting scoring. */
    private final List<VirtualWave> activeWaves = new ArrayList<>();

    /** The most recent tracked waves, for matching our bullet hits to the anti-surfer model. */
    private final ArrayDeque<VirtualWave> recentWaves = new ArrayDeque<>();

    /**
     * A hit on a bullet older than the 60 most recently tracked finds no wave and adds nothing to
     * the anti-surfer model.
     */
    private static final int recentCapacity = 60;

    /**
     * Counts only scored waves, those that crossed the box; it divides every mean and gates
     * chooseGun and the z-scores.
     */
    private long waveCount;

    /** Sums of the per-wave gun scores. */
    private final double[] scoreSum = new double[gunCount];

    /**
     * Decayed with the same factor as decayWeight, so their ratio in decayedShare is a
     * recency-weighted mean score.
     */
    private final double[] decayedScore = new double[gunCount];

    /**
     * diffSum[i][j] sums score i minus score j per wave; with diffSqSum it gives the paired
     * difference's mean and variance for correlation.
     */
    private final double[][] diffSum = new double[gunCount][gunCount];
    private final double[][] diffSqSum = new double[gunCount][gunCount];
    /**
     * Grows as decayWeight * decay + 1 per scored wave, approaching 1 / (1 - decay) ≈ 216.9 for a
     * half-life of 150.
     */
    private double decayWeight;
    /**
     * Bullets fired with each gun type, counted at tracking time whether or not their wave is ever
     * scored.
     */
    private final long[] firedCount = new long[gunCount];
    /**
     * With scoreSum gives each gun's score variance in advantageOver.
     */
    private final double[] scoreSqSum = new double[gunCount];
    /** Wave-level cross moments for each virtual gun's score. */
    private final double[][] crossSum = new double[gunCount][gunCount];

    /** Number of our fired bullets intercepted, per gun type. */
    private final long[] hitCount = new long[gunCount];

    /**
     * Always equals the sum of hitCount.
     */
    private long totalHits;

    /** Resets all wave state (e.g. at the start of a round), keeping the statistics. */
    public void reset() {
        // Waves still in flight are dropped unscored, while all sums and counts persist.
        activeWaves.clear();
        recentWaves.clear();
        // Restarting the velocity history keeps earlier velocities out of the averaged-linear gun.
        energyCount = 0;
        energyIndex = 0;
        // A fresh computeGunAngles is needed before the next bullet can be tracked.
        active = false;
    }

    /** Registers a scan and observes the enemy's extent on the active virtual waves. */
    public void recordScan(Wave scan) {
        // Ring buffer: write then advance, so after 16 scans the oldest velocity is overwritten.
        energyRing[energyIndex] = scan.getVelocity();
        energyIndex = (energyIndex + 1) % historySize;
        energyCount = Math.min(historySize, energyCount + 1);

        long now = scan.getFireTime();
        Point enemy = scan.getOrigin();
        Iterator<VirtualWave> it = activeWaves.iterator();
        while (it.hasNext()) {
            VirtualWave virtualWave = it.next();
            // Radius now and one tick earlier bound the ring the wave swept this tick; e.g. speed
            // 14 after 10 ticks gives 140 and 126.
            double radius = virtualWave.speed * (now - virtualWave.fireTime);
            double innerRadius = radius - virtualWave.speed;
            double enemyDistance = virtualWave.origin.distanceTo(enemy);
            // Removal waits until even the previous-tick radius is beyond the farthest box corner
            // (distance plus 18√2 ≈ 25.5), so the whole box has been crossed; removed waves no
            // longer count interceptions.
            if (innerRadius > enemyDistance + tolerance) {
                // Completely passed
                scoreWave(virtualWave);
                it.remove();
            } else if (radius >= enemyDistance - tolerance) {
                // Observe the angular extent of the points on the enemy's box that the wave is crossing
                double exitHalfSize = 18;
                // Samples 32 perimeter points of the 36×36 box, 8 per side at offsets -18, -13.5 …
                // 13.5, so each corner appears once.
                for (int side = 0; side < 4; side++) {
                    for (int i = 0; i < 8; i++) {
                        double x0 = -exitHalfSize + 2 * exitHalfSize * i / 8;
                        // Side 0 runs along the y = -18 edge, side 1 along x = 18, side 2 back
                        // along y = 18 and side 3 along x = -18, walking round the box.
                        double dx = side == 0 ? x0 : side == 1 ? exitHalfSize : side == 2 ? -x0 : -exitHalfSize;
                        double dy = side == 0 ? -exitHalfSize : side == 1 ? x0 : side == 2 ? exitHalfSize : -x0;
                        double distance = Math.hypot(enemy.getX() + dx - virtualWave.origin.getX(),
                                enemy.getY() + dy - virtualWave.origin.getY());
                        // Only points inside this tick's ring count, so the interval grows as the
                        // wave crosses and each point is typically recorded once.
                        if (distance <= innerRadius || distance > radius) {
                            continue;
                        }
                        double bearing = MathUtil.bearing(virtualWave.origin,
                                new Point(enemy.getX() + dx, enemy.getY() + dy));
                        // Offsets are taken from the fire-time bearing, normalized to within ±π;
                        // scoreWave treats minEscape > maxEscape as no point recorded.
                        double escape = Utils.normalRelativeAngle(bearing - virtualWave.absoluteBearing);
                        virtualWave.minEscape = Math.min(virtualWave.minEscape, escape);
                        virtualWave.maxEscape = Math.max(virtualWave.maxEscape, escape);
                    }
                }
            }
        }
    }

    /** Computes every gun's aim, relative to the bearing to the enemy, and activates the wave. */
    public void computeGunAngles(AimSolution featureSample, int drawnIndex, Point source, Wave primaryWave,
            double primaryPower, long now, double fieldWidth, double fieldHeight) {
        // These must describe the bullet fired next, since trackFiredBullet copies them.
        sourcePos = source;
        bulletSpeed = Rules.getBulletSpeed(primaryPower);
        absoluteBearing = MathUtil.bearing(source, primaryWave.getOrigin());
        maxEscapeAngle = Angles.chordAngle(bulletSpeed);
        double bulletFromHeading = primaryWave.getHeading() - absoluteBearing;
        // The sign of the enemy's lateral motion picks the escape direction; the current direction
        // is passed to signOr as the fallback.
        direction = Angles.signOr(Angles.scaledSin(primaryWave.getVelocity(), bulletFromHeading), direction);

        int samples = featureSample.angles.length;
        // Arrays are reallocated only when the candidate count changes; overwriting in place is
        // fine because waves hold clones.
        if (sampleAngles == null || sampleAngles.length != samples) {
            sampleAngles = new double[samples];
            sampleWeights = new double[samples];
        }
        for (int i = 0; i < samples; i++) {
            sampleAngles[i] = Utils.normalRelativeAngle(featureSample.angles[i] - absoluteBearing);
            sampleWeights[i] = featureSample.weights[i];
        }

        // Random's real aim comes from aimAngle's draw and its score from arc share, so this 0 is
        // only a placeholder in the array.
        gunAngles[GunType.RANDOM.ordinal()] = 0;
        gunAngles[GunType.DRAWN.ordinal()] = sampleAngles[drawnIndex];
        gunAngles[GunType.PEAK.ordinal()] = sampleAngles[featureSample.peakIndex];
        // Head-on aims straight along the bearing.
        gunAngles[GunType.HEAD_ON.ordinal()] = 0;

        // The linear, circular and averaged-linear guns simulate the enemy's movement
        double turnRatePerTime = primaryWave.getOffset()
                / Math.max(1L, primaryWave.getFireTime() - primaryWave.getPreviousFireTime());
        // Linear uses no turn, circular the turn rate above (offset per tick between fire and hit
        // times, span at least 1), averaged-linear the mean recent velocity.
        gunAngles[GunType.LINEAR.ordinal()] = simulateAim(primaryWave, primaryWave.getVelocity(), 0,
                now, fieldWidth, fieldHeight);
        gunAngles[GunType.CIRCULAR.ordinal()] = simulateAim(primaryWave, primaryWave.getVelocity(), turnRatePerTime,
                now, fieldWidth, fieldHeight);
        gunAngles[GunType.AVERAGED_LINEAR.ordinal()] = simulateAim(primaryWave, averageEnergy(primaryWave), 0,
                now, fieldWidth, fieldHeight);
        // Anti-surfer: the candidate chosen away from where our bullets have hit
        gunAngles[GunType.ANTI_SURFER.ordinal()] = sampleAngles[antiSurfer.selectBestIndex(
                sampleAngles, sampleWeights, featureSample.peakIndex, maxEscapeAngle, direction)];
        // Without a reflect angle, reflect aims head-on.
        gunAngles[GunType.REFLECT.ordinal()] = Double.isNaN(reflectAngle) ? 0 : reflectAngle;
        active = true;
    }

    public void setReflectAngle(double ordinaryAbsoluteAngle, Point source, Point observerAtTransmission) {
        // Stores the angle relative to the source-to-observer bearing, keeping NaN for unknown; it
        // takes effect at the next computeGunAngles.
        reflectAngle = Double.isNaN(ordinaryAbsoluteAngle) ? Double.NaN
                : Utils.normalRelativeAngle(ordinaryAbsoluteAngle - MathUtil.bearing(source, observerAtTransmission));
    }

    /** A candidate's absolute aim angle; for RANDOM, a uniform draw from [-maxEscape, maxEscape]. */
    public double aimAngle(GunType gunType, double randomFactor) {
        // randomFactor 0 gives -maxEscape, 0.5 gives 0, 1 gives +maxEscape; e.g. 0.75 gives +0.5 ×
        // maxEscape.
        double relative = gunType == GunType.RANDOM ? (2 * randomFactor - 1) * maxEscapeAngle
                : gunAngles[gunType.ordinal()];
        return Utils.normalRelativeAngle(absoluteBearing + relative);
    }

    /** The current wave's weight of the candidate nearest to the given absolute angle. */
    public double weightAt(double absoluteAngle) {
        double relative = Utils.normalRelativeAngle(absoluteAngle - absoluteBearing);
        int best = 0;
        // Nearest candidate by relative angle, ties kept at the lower index; needs
        // computeGunAngles to have run at least once.
        for (int i = 1; i < sampleAngles.length; i++) {
            if (Math.abs(sampleAngles[i] - relative) < Math.abs(sampleAngles[best] - relative)) {
                best = i;
            }
        }
        return sampleWeights[best];
    }

    /** Starts tracking a virtual wave for the bullet just fired with the given gun. */
    public void trackFiredBullet(Bullet bullet, long now, GunType gunType) {
        // No wave is tracked without fresh angles or for a null bullet.
        if (!active || bullet == null) {
            return;
        }
        VirtualWave virtualWave = new VirtualWave();
        virtualWave.origin = sourcePos;
        virtualWave.fireTime = now;
        // The wave's speed and escape angle come from the bullet's own power, not from
        // primaryPower.
        virtualWave.speed = Rules.getBulletSpeed(bullet.getPower());
        virtualWave.absoluteBearing = absoluteBearing;
        virtualWave.escapeAngle = Angles.chordAngle(virtualWave.speed);
        virtualWave.direction = direction;
        virtualWave.gunType = gunType;
        virtualWave.bullet = bullet;
        // The bullet's heading as a clamped escape-angle factor, stored now and used only if this
        // bullet later hits.
        virtualWave.antiSurferAngle = clampedFactor(
                Utils.normalRelativeAngle(bullet.getHeadingRadians() - absoluteBearing),
                virtualWave.escapeAngle, direction);
        // Copies freeze this wave's aims against later computeGunAngles calls.
        System.arraycopy(gunAngles, 0, virtualWave.gunAngles, 0, gunCount);
        virtualWave.sampleAngles = sampleAngles.clone();
        virtualWave.sampleWeights = sampleWeights.clone();
        activeWaves.add(virtualWave);
        // The same wave object sits in both collections; recentWaves keeps at most 60.
        recentWaves.addLast(virtualWave);
        if (recentWaves.size() > recentCapacity) {
            recentWaves.removeFirst();
        }
        firedCount[gunType.ordinal()]++;
    }

    public void onBulletHitEnemy(Bullet bullet) {
        // Anti-surfer model input: where our own bullet hit, as a guess factor
        for (VirtualWave virtualWave : recentWaves) {
            // The first wave matching the bullet adds one observation, then the search stops.
            if (virtualWave.bullet != null && virtualWave.bullet.equals(bullet)) {
                antiSurfer.addObservation(virtualWave.antiSurferAngle);
                return;
            }
        }
    }

    public void onBulletIntercepted(Bullet bullet) {
        if (bullet == null) {
            return;
        }
        // Only waves still in flight are searched; once scored and removed, an interception is not
        // counted.
        for (VirtualWave virtualWave : activeWaves) {
            if (virtualWave.bullet != null && virtualWave.bullet.equals(bullet)) {
                // The flag keeps a bullet reported twice from counting twice.
                if (!virtualWave.intercepted) {
                    virtualWave.intercepted = true;
                    hitCount[virtualWave.gunType.ordinal()]++;
                    totalHits++;
                }
                return;
            }
        }
    }

    /**
     * Fraction of a gun's bullets that were not intercepted, smoothed toward the overall
     * interception rate.
     */
    public double survivalRate(GunType gunType) {
        long total = 0;
        for (long count : firedCount) {
            total += count;
        }
        // Overall interception rate across all guns, 0 before any firing.
        double observationRate = total == 0 ? 0 : totalHits / (double) total;
        int gun = gunType.ordinal();
        // Adds 200 pseudo-bullets at the overall rate: with 1000 fired and 100 intercepted (rate
        // 0.1), a gun with 10 of 50 intercepted gives 1 - 30/250 = 0.88 rather than 0.8.
        return 1 - (hitCount[gun] + observationRate * 200) / (firedCount[gun] + 200);
    }

    /** True iff the two guns' interception rates differ significantly. */
    public boolean isSignificantlyBetter(GunType first, GunType second) {
        long firedA = firedCount[first.ordinal()];
        long firedB = firedCount[second.ordinal()];
        // Fewer than 10 bullets on either gun never counts as significant.
        if (firedA < 10 || firedB < 10) {
            return false;
        }
        long hitsA = hitCount[first.ordinal()];
        long hitsB = hitCount[second.ordinal()];
        double pooledRate = (hitsA + hitsB) / (double) (firedA + firedB);
        // Two-proportion test with pooled rate: 30/100 versus 10/100 gives pooled 0.2, s.e.
        // √(0.2·0.8·0.02) ≈ 0.057, difference 0.2 > 0.17, so significant.
        double standardError = Math.sqrt(pooledRate * (1 - pooledRate) * (1 / (double) firedA + 1 / (double) firedB));
        double rateDifference = hitsA / (double) firedA - hitsB / (double) firedB;
        // Zero s.e. needs a pooled rate of 0 or 1, where both rates are equal, so this branch then
        // returns false.
        return standardError > 0 ? Math.abs(rateDifference) > 3 * standardError : rateDifference != 0;
    }

    /**
     * Standardized wave-score advantage of first over second. If the interception rates differ
     * significantly, the scores are weighted by the survival rates; otherwise this is the paired
     * score z-score.
     */
    public double advantageOver(GunType first, GunType second) {
        if (waveCount < 2) {
            return 0;
        }
        // Without a significant interception difference, the plain paired z-score is used.
        if (!isSignificantlyBetter(first, second)) {
            return correlation(first, second);
        }
        int a = first.ordinal();
        int b = second.ordinal();
        double survivalA = survivalRate(first);
        double survivalB = survivalRate(second);
        double meanA = scoreSum[a] / waveCount;
        double meanB = scoreSum[b] / waveCount;
        // Each gun's mean wave score is scaled by its survival rate before taking the difference.
        double differenceMean = survivalA * meanA - survivalB * meanB;
        // Variance of sA·X − sB·Y: sA²Var(X) + sB²Var(Y) − 2sAsB·Cov(X, Y), from population
        // moments over waveCount.
        double differenceVariance = survivalA * survivalA * (scoreSqSum[a] / waveCount - meanA * meanA)
                + survivalB * survivalB * (scoreSqSum[b] / waveCount - meanB * meanB)
                - 2 * survivalA * survivalB * (crossSum[a][b] / waveCount - meanA * meanB);
        return standardized(differenceMean, differenceVariance, waveCount);
    }

    /**
     * Mean/standard-error z-score. Positive values are evidence in favor of the first gun. With zero
     * variance, a nonzero mean gives an infinite score of its sign.
     */
    private static double standardized(double mean, double variance, double count) {
        if (variance <= 1e-12) {
            // E.g. two guns that score identically every wave give 0; guns always differing by
            // exactly +1 give +∞.
            return mean > 1e-12 ? Double.POSITIVE_INFINITY : mean < -1e-12 ? Double.NEGATIVE_INFINITY : 0;
        }
        // Mean over standard error: mean 0.1, variance 0.25, count 100 gives 0.1 / 0.05 = 2.
        return mean / Math.sqrt(variance / count);
    }

    /** A bullet gun angle's factor of the maximum escape angle (±1), as stored in the results. */
    static double clampedFactor(double bulletFromHeading, double maxEscapeAngle, int direction) {
        // Clamping puts angles beyond the escape angle on ±1, the end bins of the anti-surfer
        // model.
        return MathUtil.clamp(Angles.scaleRatio(bulletFromHeading, direction, maxEscapeAngle), -1, 1);
    }

    private void scoreWave(VirtualWave virtualWave) {
        if (virtualWave.minEscape > virtualWave.maxEscape) {
            // Such a wave adds nothing, not even to waveCount.
            return; // the wave never crossed the enemy's box
        }
        double[] waveScores = new double[gunCount];
        // Overlap of the observed interval with ±escapeAngle; random scores that overlap's share
        // of the full width, e.g. escape 0.8, interval [0.1, 0.3] gives 0.2 / 1.6 = 0.125.
        double degenerateArcLength = Math.max(0, Math.min(virtualWave.maxEscape, virtualWave.escapeAngle)
                - Math.max(virtualWave.minEscape, -virtualWave.escapeAngle));
        waveScores[GunType.RANDOM.ordinal()] = degenerateArcLength / (2 * virtualWave.escapeAngle);
        // The drawn gun scores the weight share of the candidates inside the interval.
        double totalCandidateWeight = 0;
        double degenerateWeight = 0;
        for (int i = 0; i < virtualWave.sampleAngles.length; i++) {
            totalCandidateWeight += virtualWave.sampleWeights[i];
            if (virtualWave.sampleAngles[i] >= virtualWave.minEscape
                    && virtualWave.sampleAngles[i] <= virtualWave.maxEscape) {
                degenerateWeight += virtualWave.sampleWeights[i];
            }
        }
        // With zero total weight, drawn falls back to peak's hit indicator.
        waveScores[GunType.DRAWN.ordinal()] = totalCandidateWeight > 0
                ? degenerateWeight / totalCandidateWeight
                : hitIndicator(virtualWave, virtualWave.gunAngles[GunType.PEAK.ordinal()]);
        for (GunType gunType : GunType.all()) {
            if (gunType == GunType.RANDOM || gunType == GunType.DRAWN) {
                continue;
            }
            // The other guns score 1 or 0 by whether their frozen angle lies inside the interval.
            waveScores[gunType.ordinal()] = hitIndicator(virtualWave, virtualWave.gunAngles[gunType.ordinal()]);
        }
        waveCount++;
        decayWeight = decayWeight * decay + 1;
        for (int i = 0; i < gunCount; i++) {
            scoreSum[i] += waveScores[i];
            scoreSqSum[i] += waveScores[i] * waveScores[i];
            for (int j = 0; j < gunCount; j++) {
                // The diagonal of crossSum duplicates scoreSqSum.
                crossSum[i][j] += waveScores[i] * waveScores[j];
            }
            decayedScore[i] = decayedScore[i] * decay + waveScores[i];
            for (int j = 0; j < gunCount; j++) {
                // The difference matrices are antisymmetric with a zero diagonal.
                double difference = waveScores[i] - waveScores[j];
                diffSum[i][j] += difference;
                diffSqSum[i][j] += difference * difference;
            }
        }
    }

    /** The gun's advantage over the peak gun, in standard errors (paired test). */
    public double advantageOverPeak(GunType gunType) { return correlation(gunType, GunType.PEAK); }

    /** Paired score z-score with explicit zero/near-zero variance handling. */
    public double correlation(GunType first, GunType second) {
        int a = first.ordinal();
        int b = second.ordinal();
        if (waveCount < 2) {
            return 0;
        }
        // Population variance of the paired differences, matching the moments in advantageOver.
        double differenceMean = diffSum[a][b] / waveCount;
        double differenceVariance = diffSqSum[a][b] / waveCount - differenceMean * differenceMean;
        return standardized(differenceMean, differenceVariance, waveCount);
    }

    private static double hitIndicator(VirtualWave virtualWave, double gunAngle) {
        // Both bounds are inclusive.
        return gunAngle >= virtualWave.minEscape && gunAngle <= virtualWave.maxEscape ? 1 : 0;
    }

    /** A gun's decayed average wave score, for the log. */
    public double decayedShare(GunType gunType) {
        // Zero before the first scored wave.
        return decayWeight == 0 ? 0 : decayedScore[gunType.ordinal()] / decayWeight;
    }

    /**
     * The gun to aim with next. Drawn is used for the first 100 waves and as the default. Peak (or
     * reflect, if allowed and ahead of peak) is taken when its advantage over drawn exceeds peakZ, or
     * peakStayZ while it is already the current gun. Otherwise random is taken if it beats drawn by
     * more than 2.5 standard errors.
     */
    public GunType chooseGun(GunType currentGun) {
        // The first 100 scored waves always use drawn, so the statistics can build up.
        if (waveCount < 100) {
            return GunType.DRAWN;
        }
        GunType target = GunType.PEAK;
        // Reflect replaces peak only when allowed and strictly ahead of it against drawn.
        if (reflectGun
                && advantageOver(GunType.REFLECT, GunType.DRAWN) > advantageOver(GunType.PEAK, GunType.DRAWN)) {
            target = GunType.REFLECT;
        }
        double advantage = advantageOver(target, GunType.DRAWN);
        // Hysteresis: switching needs peakZ, staying needs only peakStayZ, which limits flipping
        // near the threshold.
        if (advantage > peakZ || (currentGun == target && advantage > peakStayZ)) {
            return target;
        }
        return advantageOver(GunType.RANDOM, GunType.DRAWN) > 2.5 ? GunType.RANDOM : GunType.DRAWN;
    }

    /** Drops the current wave's aim without tracking it. */
    public void clearPending() {
        // Stored angles are kept, but the next bullet goes untracked until computeGunAngles runs
        // again.
        active = false;
    }

    private double averageEnergy(Wave neutral) {
        // With no scans yet, the wave's own velocity stands in.
        if (energyCount == 0) {
            return neutral.getVelocity();
        }
        double sum = 0;
        // Slots 0 to energyCount-1 are exactly the filled ones, since writing starts at 0 and
        // energyCount stops at 16 once the ring wraps.
        for (int i = 0; i < energyCount; i++) {
            sum += energyRing[i];
        }
        return sum / energyCount;
    }

    /**
     * Simulates the enemy moving at the given speed and turn rate, stopping at the walls, until the
     * bullet has reached it; returns the angle relative to the bearing.
     */
    private double simulateAim(Wave wave, double speed, double turnRatePerTime, long now, double battleFieldWidth,
            double battleFieldHeight) {
        Point origin = wave.getOrigin();
        double x = origin.getX();
        double y = origin.getY();
        double heading = wave.getHeading();
        // Margin of 18 keeps the simulated centre half a robot width inside the walls.
        double wallDistance = 18;
        int smoothing = 0;
        for (int time = 1; time <= 200; time++) {
            // Once a wall is reached the position stays fixed for the remaining ticks.
            if (smoothing == 0) {
                heading += turnRatePerTime;
                double gotoX = x + speed * Math.sin(heading);
                double gotoY = y + speed * Math.cos(heading);
                if (gotoX < wallDistance || gotoX > battleFieldWidth - wallDistance
                        || gotoY < wallDistance || gotoY > battleFieldHeight - wallDistance) {
                    // Stop at the wall for the rest of the simulation
                    x = MathUtil.clamp(gotoX, wallDistance, battleFieldWidth - wallDistance);
                    y = MathUtil.clamp(gotoY, wallDistance, battleFieldHeight - wallDistance);
                    smoothing = 1;
                } else {
                    x = gotoX;
                    y = gotoY;
                }
            }
            // The loop ends at the first tick with positive elapsed time where a bullet at
            // bulletSpeed covers the distance from sourcePos; otherwise the position after 200
            // ticks is used.
            double elapsed = time - now;
            if (elapsed > 0 && bulletSpeed * elapsed >= Math.hypot(x - sourcePos.getX(), y - sourcePos.getY())) {
                break;
            }
        }
        // Returned relative to the bearing, like the other gun angles.
        return Utils.normalRelativeAngle(MathUtil.bearing(sourcePos, new Point(x, y)) - absoluteBearing);
    }

    public void logStatistics() {
        StringBuilder scores = new StringBuilder();
        StringBuilder shares = new StringBuilder();
        StringBuilder fired = new StringBuilder();
        StringBuilder advantages = new StringBuilder();
        for (GunType gunType : GunType.all()) {
            int i = gunType.ordinal();
            // Mean wave score per gun, as a percentage.
            scores.append(String.format(Locale.ROOT, " %s %.2f%%", gunType.label, waveCount == 0 ? 0 : 100 * scoreSum[i] / waveCount));
            shares.append(String.format(Locale.ROOT, " %s %.2f%%", gunType.label, 100 * decayedShare(gunType)));
            // Only guns that have fired appear in the fired list.
            if (firedCount[i] > 0) {
                fired.append(String.format(Locale.ROOT, " %s %d", gunType.label, firedCount[i]));
            }
            // Peak is skipped, as it would be compared with itself.
            if (gunType != GunType.PEAK) {
                advantages.append(String.format(Locale.ROOT, " %s %+.1f", gunType.label, advantageOverPeak(gunType)));
            }
        }
        // The message is written only when logging is enabled.
        if (Logger.enabled) {
            Logger.getInstance().debug(String.format(Locale.ROOT,
                    "Virtual guns: %d waves;%s | recent%s | fired%s; anti-surfer %s | advantage over peak (s.e.)%s | peak over drawn %+.1f, random over drawn %+.1f | intercepted %d (peak %d, drawn %d), survival peak %.3f drawn %.3f",
                    waveCount, scores, shares, fired, antiSurfer.describe(), advantages,
                    advantageOver(GunType.PEAK, GunType.DRAWN), advantageOver(GunType.RANDOM, GunType.DRAWN), totalHits,
                    hitCount[GunType.PEAK.ordinal()], hitCount[GunType.DRAWN.ordinal()],
                    survivalRate(GunType.PEAK), survivalRate(GunType.DRAWN)));
        }
    }
}
