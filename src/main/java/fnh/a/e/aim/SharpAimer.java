/*
 * Keeps two 16-tick rings, one filled by recordOwnState and one by recordEnemyState, and for each
 * wave evaluateWave replays every active aim model at fire-tick offsets 0 to 2, plus the
 * linear-drag orders, to get one angle per hypothesis. Each angle is tagged with the stillness
 * bucket of the state it used. It then picks the hypothesis with the best decayed hit rate in its
 * bucket and stores the angles, buckets and choice on the Candidate. recordHit and markBulletHit
 * later score those stored angles, so evaluateWave must run on a candidate first; recordHit also
 * feeds the head-on residual mode used by OFFSET. Shield waves, timing totals and error histograms
 * are summary figures read by shieldRate, describe and printReport.
 */
package fnh.a.e.aim;

import java.util.Arrays;
import java.util.Locale;

import app.movement.Path;
import app.geometry.Angles;
import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import robocode.util.Utils;

/**
 * Replays a set of aiming hypotheses (model x fire-tick offset, plus optional linear-drag orders)
 * over per-tick rings of recorded states and scores each one against the angle a bullet reveals,
 * separately per stillness bucket. Also keeps a smoothed rate of how often the waves we fired an
 * intercept at destroyed something, and per-wave diagnostic totals.
 */
public final class SharpAimer {
    /**
     * Each flag is read once at class load; any value other than the exact string "true" turns the
     * feature off.
     */
    public static final boolean useSharpMove = ExperimentSwitches.getString("move.sharp", "true").equals("true");
    static final boolean noAdjustEnabled = ExperimentSwitches.getString("shield.noAdjust", "true").equals("true");
    static final boolean offsetEnabled = ExperimentSwitches.getString("shield.offset", "true").equals("true");
    // models switched off by their settings are left out
    static final AimModel[] activeModels = Arrays.stream(AimModel.all())
            .filter(m -> (m != AimModel.NO_ADJUST || noAdjustEnabled) && (m != AimModel.OFFSET || offsetEnabled)
                    && (m != AimModel.NANO_CIRCULAR || BasePredictor.nanoCircular)
                    && (m != AimModel.NON_ITER_LINEAR || BasePredictor.nonIterLinear))
            .toArray(AimModel[]::new);
    /**
     * Maps an AimModel ordinal to its index in activeModels, or -1 for a filtered-out model;
     * slotOf multiplies that index by 3, so it is only meaningful for active models.
     */
    private static final int[] modelSlots = new int[AimModel.all().length];

    static {
        java.util.Arrays.fill(modelSlots, -1);
        for (int i = 0; i < activeModels.length; i++) {
            modelSlots[activeModels[i].ordinal()] = i;
        }
    }
    // per offset: the last 40 residuals between revealed angles and the head-on aim, and their
    // most common value (NaN until two residuals agree)
    private final double[][] headOnAngles = new double[3][40];
    /**
     * Total residuals ever written per offset; it keeps growing past 40 and is taken modulo the
     * buffer length to find the slot to overwrite.
     */
    private final int[] headOnFilled = new int[3];
    private final double[] headOnMean = {Double.NaN, Double.NaN, Double.NaN};
    // orders of the linear-drag hypotheses; empty when disabled
    static final int[] linearDragOrders;
    static {
        String c = ExperimentSwitches.getString("enemyAim.linearDragSharp", "false");
        // Any setting other than "false" and "short" selects all of BasePredictor.segments;
        // "short" keeps orders up to 2, and the set is empty whenever BasePredictor.linearDrag is
        // off.
        linearDragOrders = !BasePredictor.linearDrag || c.equals("false") ? new int[0]
                : c.equals("short") ? java.util.Arrays.stream(BasePredictor.segments).filter(o -> o <= 2).toArray()
                : BasePredictor.segments;
    }
    /**
     * Model hypotheses sit at model index times 3 plus offset, then come one per linear-drag
     * order; with 5 active models and 2 orders, indices 0 to 14 are models, 15 and 16 are drag,
     * and hypothesisCount is 17.
     */
    private static final int linearDragBase = activeModels.length * 3;
    static final int hypothesisCount = linearDragBase + linearDragOrders.length;
    // lower bounds of the still buckets; bucket 0 is moving
    public static final int[] distanceBuckets = {1, 5, 15};
    static final String[] distanceLabels = {"moving", "still 1-4", "still 5-14", "still 15+"};
    private static final double[] errorThresholds = {1e-9, 1e-6, 1e-4, 1e-3, 1e-2};
    /**
     * Decayed hit and shot weights per stillness bucket and hypothesis; recordSample decays both
     * together, so their ratio is a recency-weighted hit rate. The shotCounts rows are allocated
     * in the constructor.
     */
    private final double[][] hitCounts = new double[4][hypothesisCount];
    private final double[][] shotCounts = new double[4][];
    /**
     * Undecayed error counts per hypothesis in the ranges bounded by errorThresholds, with a last
     * column for errors of 1e-2 and more.
     */
    private final long[][] errorHistogram = new long[hypothesisCount][errorThresholds.length + 1];
    /**
     * Per-bucket summaries for the report, filed under the shooter context that recordHit picks.
     */
    private final long[] waveCounts = new long[4];
    private final long[] anyHitCounts = new long[4];
    private final long[] chosenHitCounts = new long[4];
    private final double[] predictedPowerSums = new double[4];
    /**
     * Exponentially weighted totals for shieldRate; shieldWaves and shieldDestroyed are plain
     * counts for the report.
     */
    private double shieldWeight;
    private double shieldHitWeight;
    private long shieldWaves;
    private long shieldDestroyed;

    // one record per tick, indexed by time modulo ring
    private static final int ring = 16;
    private final double[] ownXs = new double[ring];
    private final double[] ownYs = new double[ring];
    private final long[] ownTimes = new long[ring];
    private final double[] enemyDistances = new double[ring];

    // recorded distance at a past tick, or NaN
    double distanceAt(long time) {
        // Reads the recordEnemyState ring, so NaN also comes back once the tick has been
        // overwritten 16 ticks later.
        int i = enemyIndex(time);
        return i < 0 ? Double.NaN : enemyDistances[i];
    }

    // recorded position at a past tick, or null
    double[] enemyPositionAt(long time) {
        // Returns a new array holding the ownX and ownY pair that recordEnemyState stored for that
        // tick.
        int i = enemyIndex(time);
        return i < 0 ? null : new double[]{ownXs[i], ownYs[i]};
    }

    private final double[] enemyXs = new double[ring];
    private final double[] enemyYs = new double[ring];
    private final double[] enemyHeadings = new double[ring];
    private final double[] enemyVelocities = new double[ring];
    // length of the run of consecutive ticks with speed at most 1, per tick
    private final int[] streakAtTick = new int[ring];
    private int streakLength;
    /**
     * Tick of the last recordOwnState call, used only to decide whether the streak continues.
     */
    private long lastWaveTime = -1;
    private final long[] enemyTimes = new long[ring];
    /**
     * OFFSET and NO_ADJUST stay NaN while this is false.
     */
    private boolean marked;
    /**
     * Optional; simulateIntercept reads positions from it before falling back to the ring.
     */
    private Path history;
    private long waveTotal;
    private double powerTotal;
    private long intervalCount;
    private double intervalTotal;
    /**
     * Sentinel until the first wave, so that wave adds no interval.
     */
    private long lastTick = Long.MIN_VALUE;
    private long lineHits;
    private long stillHits;
    private long lineSamples;

    // stillness bucket of a streak: 0 moving, then one per entry of distanceBuckets reached
    public static int bucketOf(int streak) {
        // Example: a streak of 7 passes 1 and 5 and stops at 15, giving bucket 2; a streak of 0
        // gives 0 and 15 or more gives 3.
        int b = 0;
        while (b < distanceBuckets.length && streak >= distanceBuckets[b]) {
            b++;
        }
        return b;
    }

    public SharpAimer() {
        for (int b = 0; b < 4; b++) {
            shotCounts[b] = new double[hypothesisCount];
        }
        // With -1 in both time arrays, every lookup of a non-negative tick misses until that tick
        // is recorded.
        java.util.Arrays.fill(ownTimes, -1);
        java.util.Arrays.fill(enemyTimes, -1);
    }

    public void reset() {
        // Only the rings and the interval baseline are cleared; hit weights, histograms, head-on
        // residuals and the current streak carry over.
        resetTiming();
        java.util.Arrays.fill(ownTimes, -1);
        java.util.Arrays.fill(enemyTimes, -1);
    }

    public void recordOwnState(long time, double enemyX, double enemyY, double enemyHeading, double enemyVelocity) {
        // Fills the ring read through ownIndex: position, heading and velocity, plus the stillness
        // streak.
        int i = (int) Math.floorMod(time, ring);
        enemyXs[i] = enemyX;
        enemyYs[i] = enemyY;
        enemyHeadings[i] = enemyHeading;
        enemyVelocities[i] = enemyVelocity;
        // the streak only continues across directly consecutive ticks
        streakLength = Math.abs(enemyVelocity) <= 1 ? (lastWaveTime == time - 1 ? streakLength + 1 : 1) : 0;
        lastWaveTime = time;
        streakAtTick[i] = streakLength;
        enemyTimes[i] = time;
    }

    public void recordEnemyState(long time, double ownX, double ownY, double distance) {
        // Fills the ring read through enemyIndex: the position used as the origin of every aim
        // line and the distance value.
        int i = (int) Math.floorMod(time, ring);
        ownXs[i] = ownX;
        ownYs[i] = ownY;
        enemyDistances[i] = distance;
        ownTimes[i] = time;
    }

    // returns -1 when the slot holds a different tick than asked
    private int ownIndex(long time) {
        // Finds ticks stored by recordOwnState, whose times are kept in enemyTimes.
        int i = (int) Math.floorMod(time, ring);
        return enemyTimes[i] == time ? i : -1;
    }

    // returns -1 when the slot holds a different tick than asked
    private int enemyIndex(long time) {
        // Finds ticks stored by recordEnemyState, whose times are kept in ownTimes.
        int i = (int) Math.floorMod(time, ring);
        return ownTimes[i] == time ? i : -1;
    }

    static int slotOf(AimModel m, int offset) {
        // Example: the model at activeModels index 2 with offset 1 gets index 7.
        return modelSlots[m.ordinal()] * 3 + offset;
    }

    // Computes the angle of every hypothesis for a wave and picks the one with the best hit rate
    // in its stillness bucket.
    public void evaluateWave(Candidate candidate) {
        double[] angles = new double[hypothesisCount];
        int[] ctx = new int[hypothesisCount];
        double bulletSpeed = candidate.speed();
        // Offset off aims from the state recorded off ticks before the fire tick; that offset's
        // angles are set to NaN first, so a missing tick leaves the whole offset unoffered.
        for (int off = 0; off < 3; off++) {
            long time = candidate.fireTime() - off;
            int slot = enemyIndex(time);
            int prev = ownIndex(time);
            int hist = ownIndex(time - 1);
            for (AimModel m : activeModels) {
                angles[slotOf(m, off)] = Double.NaN;
            }
            // The origin comes from the recordEnemyState ring and the target state from the
            // recordOwnState ring, so both must hold the tick.
            if (slot < 0 || prev < 0) {
                continue;
            }
            double ownX = ownXs[slot];
            double ownY = ownYs[slot];
            double enemyHeading = enemyHeadings[prev];
            int surf = bucketOf(streakAtTick[prev]);
            double enemyVelocity = enemyVelocities[prev];
            // Heading change over the previous tick, wrapped to within -pi and pi; it is 0 when
            // that tick is missing, and circular stepping then does not turn.
            double headingRate = hist < 0 ? 0 : Utils.normalRelativeAngle(enemyHeadings[prev] - enemyHeadings[hist]);
            for (AimModel m : activeModels) {
                int s = slotOf(m, off);
                // The bucket is set even when the angle stays NaN; the chooser and recordHit skip
                // NaN angles, so such buckets are never scored there.
                ctx[s] = surf;
                if ((m == AimModel.OFFSET || m == AimModel.NO_ADJUST) && !marked) {
                    // these two stay NaN unless the enemy is marked
                } else if (m == AimModel.NON_ITER_LINEAR && off == 0) {
                    // not offered for the fire tick itself
                } else if (m == AimModel.OFFSET) {
                    // Head-on angle plus the most common residual; NaN until updateHeadOn has
                    // found two agreeing residuals for this offset.
                    angles[s] = Double.isNaN(headOnMean[off]) ? Double.NaN
                            : Utils.normalAbsoluteAngle(Angles.angleOf(ownX, ownY, enemyXs[prev], enemyYs[prev]) + headOnMean[off]);
                } else if (m == AimModel.NO_ADJUST) {
                    // Needs the recordEnemyState tick after this one, and adds the wrapped change
                    // in the recorded distance value between the two ticks onto the head-on angle.
                    int next = enemyIndex(time + 1);
                    angles[s] = next < 0 ? Double.NaN
                            : Utils.normalAbsoluteAngle(Angles.angleOf(ownX, ownY, enemyXs[prev], enemyYs[prev])
                                    + Utils.normalRelativeAngle(enemyDistances[next] - enemyDistances[slot]));
                } else {
                    // PERFECT always starts its walk at the fire tick, while its origin still
                    // comes from the offset tick.
                    angles[s] = m == AimModel.PERFECT ? simulateIntercept(ownX, ownY, candidate.fireTime(), bulletSpeed)
                            : predictAim(m, ownX, ownY, enemyXs[prev], enemyYs[prev], enemyHeading, enemyVelocity,
                                    headingRate, bulletSpeed);
                }
            }
        }
        // Each order takes origin and target state from that many ticks before firing and passes
        // the change in the recorded distance value from that tick to the fire tick; the fire tick
        // itself must also be in the recordEnemyState ring.
        if (linearDragOrders.length > 0) {
            // linear-drag hypotheses: states recorded a given number of ticks before the fire tick
            long time = candidate.fireTime();
            int slot = enemyIndex(time);
            for (int od = 0; od < linearDragOrders.length; od++) {
                int ix = linearDragBase + od;
                angles[ix] = Double.NaN;
                long delayed = time - linearDragOrders[od];
                int slotD = enemyIndex(delayed);
                int prevD = ownIndex(delayed);
                if (slotD < 0 || prevD < 0 || slot < 0) {
                    continue;
                }
                ctx[ix] = bucketOf(streakAtTick[prevD]);
                angles[ix] = BasePredictor.aimBearingOffset(ownXs[slotD], ownYs[slotD], enemyXs[prevD],
                        enemyYs[prevD], enemyHeadings[prevD], enemyVelocities[prevD], bulletSpeed,
                        enemyDistances[slot] - enemyDistances[slotD]);
            }
        }
        candidate.hypothesisAngles = angles;
        candidate.hypothesisContexts = ctx;
        // Runs before the choice, so every evaluated wave counts toward the timing totals even if
        // no hypothesis is usable.
        updateTiming(candidate);

        // Only rates strictly above 0 win, and ties keep the lower index, so with no hits yet the
        // choice is NaN, rate 0 and context -1; the exception is index 1 in bucket 3, whose prior
        // starts at 0.5.
        int best = -1;
        double bestRate = 0;
        for (int s = 0; s < hypothesisCount; s++) {
            if (!Double.isNaN(angles[s])) {
                double r = hitRate(ctx[s], s);
                if (r > bestRate) {
                    bestRate = r;
                    best = s;
                }
            }
        }
        candidate.chosenAngle = best < 0 ? Double.NaN : angles[best];
        candidate.chosenRate = best < 0 ? 0 : bestRate;
        candidate.chosenContext = best < 0 ? -1 : ctx[best];
    }

    public void setStill(boolean marked) {
        this.marked = marked;
    }

    public void setStillPath(Path history) {
        this.history = history;
    }

    // steps the wave forward over the positions actually seen later; NaN when a position is
    // missing or no intercept is found within 120 ticks
    private double simulateIntercept(double ownX, double ownY, long time, double bulletSpeed) {
        // Each future tick is read from history first, else from the recordOwnState ring; a tick
        // found in neither ends the search with NaN.
        if (history == null) {
            return Double.NaN;
        }
        for (long future = time + 1; future <= time + 120; future++) {
            double x;
            double y;
            int slot = history.indexOfTime(future);
            if (slot >= 0) {
                x = history.xAt(slot);
                y = history.yAt(slot);
            } else {
                int recorded = ownIndex(future);
                if (recorded < 0) {
                    return Double.NaN;
                }
                x = enemyXs[recorded];
                y = enemyYs[recorded];
            }
            // The bullet covers bulletSpeed per tick after the fire tick: at speed 11, a position
            // 50 away at fire+5 is reached because 55 >= 50, and the angle to it is returned.
            if (Math.hypot(x - ownX, y - ownY) <= bulletSpeed * (future - time)) {
                return Angles.angleOf(ownX, ownY, x, y);
            }
        }
        return Double.NaN;
    }

    // decayed hit rate of hypothesis h in a stillness bucket; the still 15+ bucket gives offset 1
    // one extra prior hit
    double hitRate(int slot, int h) {
        // Numerator and denominator are decayed weights, and the +2 pulls little-used hypotheses
        // toward 0; 3 hits in 4 shots gives 0.5, while index 1 in bucket 3 gives (3+1)/(4+2) =
        // 0.667. Index 1 is the first active model at offset 1.
        if (slot == 3 && h == 1) {
            return (hitCounts[slot][h] + 1.0) / (shotCounts[slot][h] + 2.0);
        }
        return hitCounts[slot][h] / (shotCounts[slot][h] + 2.0);
    }

    // angle model m aims at from (ownX, ownY) for the given enemy state, by model ordinal;
    // PERFECT, OFFSET and NO_ADJUST are computed by the caller
    static double predictAim(AimModel m, double ownX, double ownY, double enemyX, double enemyY,
                             double enemyHeading, double enemyVelocity, double headingRate, double bulletSpeed) {
        // Cases go by ordinal, so the case numbers follow the declaration order of AimModel.
        switch (m.ordinal()) {
            case 0:
                return Angles.angleOf(ownX, ownY, enemyX, enemyY);
            case 1:
            case 3: {
                // steps the target one tick at a time until the bullet can reach it
                double turn = m == AimModel.CIRCULAR ? headingRate : 0;
                double tx = enemyX;
                double ty = enemyY;
                double heading = enemyHeading;
                for (int t = 1; t <= 120; t++) {
                    if (Math.hypot(tx - ownX, ty - ownY) <= bulletSpeed * t) {
                        break;
                    }
                    heading += turn;
                    tx += enemyVelocity * Math.sin(heading);
                    ty += enemyVelocity * Math.cos(heading);
                }
                return Angles.angleOf(ownX, ownY, tx, ty);
            }
            case 2: {
                // non-iterative lead from the law of sines, sine clamped to [-1, 1]
                double ang = Angles.angleOf(ownX, ownY, enemyX, enemyY);
                return Utils.normalAbsoluteAngle(ang
                        + Math.asin(Math.max(-1, Math.min(1, enemyVelocity * Math.sin(enemyHeading - ang) / bulletSpeed))));
            }
            case 7:
                return BasePredictor.simulateBearing(ownX, ownY, enemyX, enemyY, enemyHeading,
                        enemyVelocity, headingRate, bulletSpeed);
            case 8:
                return BasePredictor.predictBearing(ownX, ownY, enemyX, enemyY, enemyHeading, enemyVelocity,
                        bulletSpeed);
            default:
                throw new IllegalStateException();
        }
    }

    // scores every hypothesis of the wave against the angle its bullet revealed; an error below
    // 1e-4 counts as a hit
    public void recordHit(Candidate candidate, double realAngle) {
        // Waves that never went through evaluateWave are ignored.
        if (candidate.hypothesisAngles == null) {
            return;
        }
        boolean anyHit = false;
        // Marks which buckets have already been decayed for this wave, so each bucket decays once
        // per wave however many hypotheses share it.
        boolean[] counted = new boolean[4];
        for (int h = 0; h < hypothesisCount; h++) {
            double offered = candidate.hypothesisAngles[h];
            if (Double.isNaN(offered)) {
                continue;
            }
            double err = Math.abs(Utils.normalRelativeAngle(realAngle - offered));
            int bucket = 0;
            // Example: an error of 5e-5 passes 1e-9 and 1e-6, stops at 1e-4, lands in column 2 and
            // counts as a hit.
            while (bucket < errorThresholds.length && err >= errorThresholds[bucket]) {
                bucket++;
            }
            errorHistogram[h][bucket]++;
            boolean hit = err < 1e-4;
            recordSample(candidate.hypothesisContexts[h], h, hit, counted);
            anyHit |= hit;
        }
        if (offsetEnabled) {
            updateHeadOn(candidate, realAngle);
        }
        // Summaries go under the chosen bucket, or, when nothing was chosen, under the bucket of
        // head-on offset 1, which stays 0 if its tick was missing.
        int shooter = candidate.chosenContext >= 0 ? candidate.chosenContext
                : candidate.hypothesisContexts[slotOf(AimModel.HEAD_ON, 1)];
        waveCounts[shooter]++;
        if (anyHit) {
            anyHitCounts[shooter]++;
        }
        // The summed chosen rates give the expected number of chosen hits, to set against
        // chosenHitCounts in the report.
        predictedPowerSums[shooter] += candidate.chosenRate;
        if (!Double.isNaN(candidate.chosenAngle)
                && Math.abs(Utils.normalRelativeAngle(realAngle - candidate.chosenAngle)) < 1e-4) {
            chosenHitCounts[shooter]++;
        }
    }

    // stores the residual against each head-on offset and takes the mean of the largest group of
    // residuals within 1e-4 of one another
    private void updateHeadOn(Candidate candidate, double realAngle) {
        for (int off = 0; off < 3; off++) {
            double offered = candidate.hypothesisAngles[slotOf(AimModel.HEAD_ON, off)];
            if (Double.isNaN(offered)) {
                continue;
            }
            double[] arr = headOnAngles[off];
            // Residuals go into a 40-entry circular buffer; the scan below compares every filled
            // pair, up to 1600 comparisons per offset.
            arr[headOnFilled[off] % arr.length] = Utils.normalRelativeAngle(realAngle - offered);
            headOnFilled[off]++;
            int n = Math.min(headOnFilled[off], arr.length);
            int bestCount = 0;
            double best = Double.NaN;
            for (int i = 0; i < n; i++) {
                int count = 0;
                double sum = 0;
                for (int j = 0; j < n; j++) {
                    // Each entry gathers the entries within 1e-4 of itself, not of a cluster
                    // centre; with residuals 0.1, 0.10005 and 0.3, the first gives count 2 and
                    // mean 0.100025, and ties keep the earliest entry's group.
                    if (Math.abs(arr[j] - arr[i]) < 1e-4) {
                        count++;
                        sum += arr[j];
                    }
                }
                if (count > bestCount) {
                    bestCount = count;
                    best = sum / count;
                }
            }
            // A single residual never sets a mean.
            headOnMean[off] = bestCount >= 2 ? best : Double.NaN;
        }
    }

    // counts a miss for every hypothesis the given bullet matches
    public void markBulletHit(Candidate candidate, AngleRange bullet) {
        if (candidate.hypothesisAngles == null) {
            return;
        }
        boolean[] counted = new boolean[4];
        for (int h = 0; h < hypothesisCount; h++) {
            // Every hypothesis whose angle the range covers gets a shot without a hit, with
            // the same once-per-bucket decay as recordHit.
            if (candidate.covers(bullet, candidate.hypothesisAngles[h])) {
                recordSample(candidate.hypothesisContexts[h], h, false, counted);
            }
        }
    }

    // the first sample of a context within a wave decays all of that context's counts by 0.98
    private void recordSample(int ctx, int h, boolean hit, boolean[] cleared) {
        // Example: 10 hits in 20 shots become 9.8 in 19.6, and the new shot makes 20.6 shots; a
        // hypothesis sampled on every wave approaches 50 shots.
        if (!cleared[ctx]) {
            cleared[ctx] = true;
            for (int k = 0; k < hypothesisCount; k++) {
                hitCounts[ctx][k] *= 0.98;
                shotCounts[ctx][k] *= 0.98;
            }
        }
        shotCounts[ctx][h]++;
        if (hit) {
            hitCounts[ctx][h]++;
        }
    }

    // only waves we fired an intercept at are counted
    public void recordShieldWave(Candidate candidate) {
        if (!candidate.interceptFired) {
            return;
        }
        // Both weights decay by 0.98 per counted wave, so recent intercepts dominate the rate.
        shieldWeight = 0.98 * shieldWeight + 1.0;
        shieldHitWeight = 0.98 * shieldHitWeight + (candidate.interceptDestroyed ? 1 : 0);
        shieldWaves++;
        if (candidate.interceptDestroyed) {
            shieldDestroyed++;
        }
    }

    // smoothed rate with a prior of 19.5 destroyed out of 20 waves
    public double shieldRate() {
        // With no waves it returns 0.975; after one wave that destroyed nothing it returns
        // 19.5/21, about 0.929.
        return (shieldHitWeight + 19.5) / (shieldWeight + 20.0);
    }

    public double bestHitRate(int slot) {
        // Never below 0; every hypothesis is included, since rates do not depend on the current
        // wave's angles.
        double best = 0;
        for (int h = 0; h < hypothesisCount; h++) {
            best = Math.max(best, hitRate(slot, h));
        }
        return best;
    }

    public int getStreak() {
        return streakLength;
    }

    // offset, or linear-drag order, of the best hypothesis in the still 15+ bucket
    public int bestSlot() {
        // Starts from head-on offset 1, and only strictly better rates replace it; a model
        // hypothesis reports its offset 0 to 2 and a drag one its order, so the result is a tick
        // delay either way.
        int best = slotOf(AimModel.HEAD_ON, 1);
        for (int h = 0; h < hypothesisCount; h++) {
            if (hitRate(3, h) > hitRate(3, best)) {
                best = h;
            }
        }
        return best >= linearDragBase ? linearDragOrders[best - linearDragBase] : best % 3;
    }

    private void updateTiming(Candidate candidate) {
        waveTotal++;
        powerTotal += candidate.getPower();
        long time = candidate.fireTime();
        // intervals between waves; gaps of 100 ticks or more are left out
        if (lastTick != Long.MIN_VALUE && time > lastTick && time - lastTick < 100) {
            intervalCount++;
            intervalTotal += time - lastTick;
        }
        lastTick = time;
        int slot = enemyIndex(time);
        int prev = enemyIndex(time - 1);
        int hist = ownIndex(time - 1);
        // Needs recordEnemyState ticks at fire and fire-1 and the recordOwnState tick at fire-1.
        if (slot < 0 || prev < 0 || hist < 0) {
            return;
        }
        lineSamples++;
        double vx = ownXs[slot] - ownXs[prev];
        double vy = ownYs[slot] - ownYs[prev];
        if (vx == 0 && vy == 0) {
            stillHits++;
        }
        // is the other recorded position within 0.5 of the line of the last move?
        double ex = enemyXs[hist] - ownXs[prev];
        double ey = enemyYs[hist] - ownYs[prev];
        double span = Math.hypot(ex, ey);
        if (span > 0 && Math.abs(vx * ey - vy * ex) / span < 0.5) {
            lineHits++;
        }
    }

    private void resetTiming() {
        // The next wave after a reset adds no interval.
        lastTick = Long.MIN_VALUE;
    }

    public String describe() {
        // Each mean falls back to 0 when its count is zero.
        return String.format(Locale.ROOT, "waves %d, mean power %.2f, mean interval %.1f, on our line %.3f, still %.3f",
                waveTotal, waveTotal == 0 ? 0 : powerTotal / waveTotal,
                intervalCount == 0 ? 0 : intervalTotal / intervalCount,
                lineSamples == 0 ? 0 : lineHits / (double) lineSamples,
                lineSamples == 0 ? 0 : stillHits / (double) lineSamples);
    }

    public void printReport() {
        // Logs per-bucket lines, then each hypothesis with its six error columns and its rate in
        // each bucket, then the shield totals; all of it only when Logger.enabled.
        Logger log = Logger.getInstance();
        for (int d = 0; d < 4; d++) {
            if (Logger.enabled) {
                log.debug(String.format(Locale.ROOT, "Sharp aim %s: %d bullets seen, any hypothesis matched %d, the chosen one %d (predicted %.1f)",
                        distanceLabels[d], waveCounts[d], anyHitCounts[d], chosenHitCounts[d], predictedPowerSums[d]));
            }
        }
        StringBuilder hits = new StringBuilder("Sharp aim errors (<1e-9 <1e-6 <1e-4 <1e-3 <1e-2 more; rate moving/still 1-4/5-14/15+):");
        for (AimModel m : activeModels) {
            for (int off = 0; off < 3; off++) {
                int s = slotOf(m, off);
                hits.append(String.format(Locale.ROOT, " %s-%d", m.name().toLowerCase(Locale.ROOT), off));
                for (long c : errorHistogram[s]) {
                    hits.append(' ').append(c);
                }
                hits.append(String.format(Locale.ROOT, " %.2f/%.2f/%.2f/%.2f;",
                        hitRate(0, s), hitRate(1, s), hitRate(2, s), hitRate(3, s)));
            }
        }
        for (int od = 0; od < linearDragOrders.length; od++) {
            int s = linearDragBase + od;
            hits.append(String.format(Locale.ROOT, " linear_drag-%d", linearDragOrders[od]));
            for (long c : errorHistogram[s]) {
                hits.append(' ').append(c);
            }
            hits.append(String.format(Locale.ROOT, " %.2f/%.2f/%.2f/%.2f;",
                    hitRate(0, s), hitRate(1, s), hitRate(2, s), hitRate(3, s)));
        }
        if (Logger.enabled) {
            log.debug(hits.toString());
        }
        if (Logger.enabled) {
            log.debug(String.format(Locale.ROOT, "Shield: %d waves we fired an intercept at, %d destroyed (rate %.2f with prior)",
                    shieldWaves, shieldDestroyed, shieldRate()));
        }
    }
}
