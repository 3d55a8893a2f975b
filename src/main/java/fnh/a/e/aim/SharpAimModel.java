package fnh.a.e.aim;

import java.util.Arrays;
import java.util.Locale;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import app.geometry.AngleMath;
import app.movement.Trail;

/**
 * Tracks which direct-aim hypothesis matches the enemy's bullets, per stillness context and per depth (the fire tick
 * and the two ticks before it), and picks the best-scoring one as the headline prediction for each wave.
 */
public final class SharpAimModel {

    /** Switch {@code move.sharp}. */
    public static final boolean moveSharp = ExperimentSwitches.getString("move.sharp", "true").equals("true");

    /** Switch {@code shield.noAdjust}: whether the no-adjust hypothesis is offered. */
    static final boolean noAdjust = ExperimentSwitches.getString("shield.noAdjust", "true").equals("true");

    /** Switch {@code shield.offset}: whether the constant-offset hypothesis is offered and learned. */
    static final boolean shieldOffset = ExperimentSwitches.getString("shield.offset", "true").equals("true");

    /** Aim hypotheses enabled by the switches. */
    static final AimKind[] hypotheses = Arrays.stream(AimKind.values())
            .filter(kind -> (kind != AimKind.NO_ADJUST || noAdjust) && (kind != AimKind.OFFSET || shieldOffset)
                    && (kind != AimKind.NANO_CIRCULAR || AimPredictor.nanoCircular)
                    && (kind != AimKind.NON_ITER_LINEAR || AimPredictor.nonIterLinear))
            .toArray(AimKind[]::new);

    /**
     * Maps an AimKind ordinal to its position in hypotheses, or -1 when the switches disabled it.
     * HEAD_ON is never filtered out, so slotOf(HEAD_ON, d) is always valid.
     */
    private static final int[] slotIndex = new int[AimKind.values().length];

    static {
        Arrays.fill(slotIndex, -1);
        for (int i = 0; i < hypotheses.length; i++) {
            slotIndex[hypotheses[i].ordinal()] = i;
        }
    }

    /**
     * Head-on errors per depth, a ring of offsetWindow (40) entries each, filled in by
     * updateOffset.
     */
    private final double[][] angleHistory = new double[3][40];
    private final int[] historyCount = new int[3];
    /**
     * NaN until updateOffset finds two agreeing errors; while NaN the OFFSET hypothesis at that
     * depth predicts nothing.
     */
    private final double[] offsetAngle = {Double.NaN, Double.NaN, Double.NaN};

    /** Three slots per hypothesis: the fire tick and the two ticks before it. */
    static final int slotCount = hypotheses.length * 3;

    /**
     * Slots are grouped by hypothesis with depth innermost, so slot % 3 is the depth. For example,
     * the third enabled hypothesis at depth 1 is 2 * 3 + 1 = 7. A disabled kind gives a negative
     * index.
     */
    static int slotOf(AimKind kind, int depth) {
        return slotIndex[kind.ordinal()] * 3 + depth;
    }


    /** Stillness contexts: moving, then still streaks of 1-4, 5-14 and 15 or more ticks. */
    public static final int[] distanceBounds = {1, 5, 15};
    /**
     * Indexed by the result of distanceBucket.
     */
    static final String[] bucketNames = {"moving", "still 1-4", "still 5-14", "still 15+"};
    /**
     * Five bounds give six error bins, and the last one holds errors of 1e-2 or more.
     */
    private static final double[] errorBounds = {1e-9, 1e-6, 1e-4, 1e-3, 1e-2};

    /**
     * Counts the bounds the streak has reached: 0 gives 0 (moving), 3 gives 1, 5 gives 2, 20 gives
     * 3. A negative streak gives 0.
     */
    public static int distanceBucket(int streak) {
        int bucket;
        for (bucket = 0; bucket < distanceBounds.length && streak >= distanceBounds[bucket]; bucket++) {
        }
        return bucket;
    }

    /** Decayed hits and visits per context and slot. */
    private final double[][] hits = new double[4][slotCount];

    /**
     * The rows are allocated in the constructor.
     */
    private final double[][] visits = new double[4][];

    /** Undecayed counts of each slot's angular error, by the error bounds. */
    private final long[][] errorBins = new long[slotCount][errorBounds.length + 1];

    /**
     * Lifetime tallies per context, used only by dumpStats.
     */
    private final long[] binWaves = new long[4];
    private final long[] anyMatches = new long[4];
    private final long[] chosenMatches = new long[4];

    /** Sum of the headline prediction's rate per context. */
    private final double[] predictedPower = new double[4];

    /** Decayed counts of waves we fired an intercept at, and of those destroyed. */
    private double decayedWaves;
    private double decayedHits;

    /** Lifetime tallies of the same. */
    private long shieldWaves;
    private long shieldHits;

    /** Enemy positions and headings by tick, in a ring buffer. */
    private static final int windowSize = 8;
    /**
     * Indexed by tick mod windowSize. A slot is valid only while its stored time equals the tick
     * asked for, so data from more than 8 ticks back is overwritten and not found.
     */
    private final double[] enemyX = new double[windowSize];
    private final double[] enemyY = new double[windowSize];
    private final long[] enemyTimes = new long[windowSize];
    private final double[] enemyHeading = new double[windowSize];

    /** Our position, bearing and speed by tick, in a ring buffer. */
    private final double[] waveX = new double[windowSize];
    private final double[] waveY = new double[windowSize];
    private final double[] waveBearing = new double[windowSize];
    private final double[] waveSpeed = new double[windowSize];

    /** Consecutive ticks we have moved at a speed of at most 1. */
    private int streak;
    private long lastWaveTime = -1;

    private final int[] streaks = new int[windowSize];
    private final long[] waveTimes = new long[windowSize];

    public SharpAimModel() {
        for (int i = 0; i < 4; i++) {
            visits[i] = new double[slotCount];
        }
        // -1 marks a slot that holds no tick.
        Arrays.fill(enemyTimes, -1);
        Arrays.fill(waveTimes, -1);
    }

    /**
     * Returns -1 unless this exact tick was recorded within the last windowSize ticks.
     */
    private int findWaveSlot(long fireTime) {
        int slot = (int) Math.floorMod(fireTime, windowSize);
        return waveTimes[slot] == fireTime ? slot : -1;
    }

    double[] enemyPositionAt(long time) {
        int slot = findEnemySlot(time);
        // Returns null when the tick is not in the window; otherwise a new array.
        return slot < 0 ? null : new double[]{enemyX[slot], enemyY[slot]};
    }

    private int findEnemySlot(long time) {
        int slot = (int) Math.floorMod(time, windowSize);
        return enemyTimes[slot] == time ? slot : -1;
    }


    /** Enables the offset and no-adjust hypotheses. */
    private boolean adjustEnabled;

    /** Our own position track, for the perfect-intercept hypothesis. May be null. */
    private Trail predictor;


    /** Enemy firing statistics for the summary. */
    private long waveCount;
    private double powerSum;
    private long intervalCount;
    private double intervalSum;
    private long lastFireTime = Long.MIN_VALUE;
    private long onLineCount;
    private long stillCount;
    private long sampleCount;

    /**
     * Clears only the windows and the interval timing. Learned rates, offsets, the streak and the
     * statistics survive.
     */
    public void reset() {
        resetTiming();
        Arrays.fill(enemyTimes, -1);
        Arrays.fill(waveTimes, -1);
    }

    public void recordWave(long fireTime, double ourX, double ourY, double bearing, double speed) {
        int slot = (int) Math.floorMod(fireTime, windowSize);
        waveX[slot] = ourX;
        waveY[slot] = ourY;
        waveBearing[slot] = bearing;
        waveSpeed[slot] = speed;

        // Speed at most 1 extends the streak only if the previous record was the tick just before;
        // after a gap it restarts at 1, and a faster tick resets it to 0. For example, still at
        // ticks 10, 11 and 12 gives 1, 2, 3; skipping 13 and being still at 14 gives 1.
        streak = Math.abs(speed) <= 1 ? lastWaveTime == fireTime - 1 ? streak + 1 : 1 : 0;
        lastWaveTime = fireTime;
        streaks[slot] = streak;
        waveTimes[slot] = fireTime;

    }

    public void recordEnemy(long fireTime, double x, double y, double heading) {
        int slot = (int) Math.floorMod(fireTime, windowSize);
        enemyX[slot] = x;
        enemyY[slot] = y;
        enemyHeading[slot] = heading;
        enemyTimes[slot] = fireTime;
    }

    /**
     * Computes every hypothesis' angle at each depth from the recorded positions, stores them with their contexts
     * on the wave, and picks the headline prediction.
     */
    public void computeHypotheses(Wave wave) {
        double[] angles = new double[slotCount];
        int[] bins = new int[slotCount];
        double bulletSpeed = wave.bulletSpeed();
        // Depth 0 is the fire tick, and depths 1 and 2 are the ticks before it.
        for (int depth = 0; depth < 3; depth++) {
            long depthTime = wave.fireTime() - depth;
            int slot = findEnemySlot(depthTime);
            int waveSlot = findWaveSlot(depthTime);
            int prevWaveSlot = findWaveSlot(depthTime - 1);
            for (AimKind kind : hypotheses) {
                // A new array is all zeros, and 0 is a valid angle, so slots are marked NaN until
                // they are computed.
                angles[slotOf(kind, depth)] = Double.NaN;
            }
            // Without both records for this tick the depth stays NaN and its bins stay 0.
            if (slot < 0 || waveSlot < 0) {
                continue;
            }
            double ex = enemyX[slot];
            double ey = enemyY[slot];
            int bin = distanceBucket(streaks[waveSlot]);
            // Our bearing change over one tick, used as the turn rate. It is 0 when the previous
            // tick is unknown.
            double prevBearing = prevWaveSlot < 0 ? 0
                    : robocode.util.Utils.normalRelativeAngle(waveBearing[waveSlot] - waveBearing[prevWaveSlot]);
            for (AimKind kind : hypotheses) {
                int s = slotOf(kind, depth);
                bins[s] = bin;
                // These kinds still get a context, but their angle stays NaN unless adjust is
                // enabled.
                if ((kind == AimKind.OFFSET || kind == AimKind.NO_ADJUST) && !adjustEnabled) {
                    continue;
                }
                if (kind == AimKind.NON_ITER_LINEAR && depth == 0) {
                    continue;
                }
                // Head-on from the enemy towards our position, turned by the offset learned for
                // this depth.
                if (kind == AimKind.OFFSET) {
                    angles[s] = Double.isNaN(offsetAngle[depth]) ? Double.NaN
                            : robocode.util.Utils.normalAbsoluteAngle(
                                    AngleMath.directionAngle(ex, ey, waveX[waveSlot], waveY[waveSlot]) + offsetAngle[depth]);
                } else if (kind == AimKind.NO_ADJUST) {
                    // Needs the enemy's record one tick later. It turns head-on by the enemy's
                    // heading change over that tick.
                    int nextSlot = findEnemySlot(depthTime + 1);
                    angles[s] = nextSlot < 0 ? Double.NaN
                            : robocode.util.Utils.normalAbsoluteAngle(
                                    AngleMath.directionAngle(ex, ey, waveX[waveSlot], waveY[waveSlot])
                                            + robocode.util.Utils.normalRelativeAngle(
                                                    enemyHeading[nextSlot] - enemyHeading[slot]));
                } else {
                    // Origin is the enemy and target is us. PERFECT always starts its search at
                    // the wave's fire tick, whatever the depth.
                    angles[s] = kind == AimKind.PERFECT
                            ? predictIntercept(ex, ey, wave.fireTime(), bulletSpeed)
                            : predictBearing(kind, ex, ey, waveX[waveSlot], waveY[waveSlot], waveBearing[waveSlot],
                                    waveSpeed[waveSlot], prevBearing, bulletSpeed);
                }
            }
        }
        wave.hypotheses = angles;
        wave.binIndices = bins;

        // Counted once per computed wave, before the headline is picked.
        recordTiming(wave);

        // Headline prediction: the valid slot with the highest hit rate in its context.
        int best = -1;
        // Starting at 0 means a slot is chosen only with a positive rate, and ties go to the
        // lowest slot. With no hits anywhere the headline is NaN, power is 0 and the context is
        // -1.
        double bestPower = 0;
        for (int s = 0; s < slotCount; s++) {
            if (!Double.isNaN(angles[s])) {
                double power = hitRate(bins[s], s);
                if (power > bestPower) {
                    bestPower = power;
                    best = s;
                }
            }
        }
        wave.predictedAngle = best < 0 ? Double.NaN : angles[best];
        wave.predictedPower = best < 0 ? 0 : bestPower;
        wave.chosenBin = best < 0 ? -1 : bins[best];
    }

    public void setAdjustEnabled(boolean adjust) {
        this.adjustEnabled = adjust;
    }

    public void setPredictor(Trail predictor) {
        this.predictor = predictor;
    }

    /** The bearing that meets our own recorded track, for a bullet fired from (x, y) at the given time. */
    private double predictIntercept(double x, double y, long fireTime, double bulletSpeed) {
        // Walks at most 120 ticks after firing. Our position comes from the trail if it has the
        // tick, else from our window. The result is NaN when neither has the tick or the bullet
        // never catches up.
        if (predictor == null) {
            return Double.NaN;
        }
        for (long t = fireTime + 1; t <= fireTime + 120; t++) {
            int index = predictor.indexAt(t);
            double px;
            double py;
            if (index >= 0) {
                px = predictor.xAt(index);
                py = predictor.yAt(index);
            } else {
                int slot = findWaveSlot(t);
                if (slot < 0) {
                    return Double.NaN;
                }
                px = waveX[slot];
                py = waveY[slot];
            }
            // This is the first tick at which the bullet's travel covers the distance to us.
            if (Math.hypot(px - x, py - y) <= bulletSpeed * (t - fireTime)) {
                return AngleMath.directionAngle(x, y, px, py);
            }
        }
        return Double.NaN;
    }

    /** Decayed hit rate with two extra visits; slot 1 in the last context also gets one extra hit. */
    double hitRate(int bin, int slot) {
        // Example: 3 hits in 4 visits gives 3 / 6 = 0.5, or 4 / 6 for slot 1 in context 3. An
        // unvisited slot rates 0, except that one, which rates 0.5.
        if (bin == 3 && slot == 1) {
            return (hits[bin][slot] + 1) / (visits[bin][slot] + 2);
        }
        return hits[bin][slot] / (visits[bin][slot] + 2);
    }

    /**
     * The bearing a hypothesis fires at from (ox, oy) towards a target at (x, y). Dispatches on the kind's ordinal:
     * 0 head-on, 1 and 3 iterated (turning only for CIRCULAR), 2 linear, 7 and 8 the closed-form intercepts.
     */
    static double predictBearing(AimKind kind, double ox, double oy, double x, double y, double heading, double velocity, double bearingChange, double bulletSpeed) {
        // Depends on AimKind's declaration order, so reordering the enum changes what each kind
        // computes. Any ordinal not listed throws.
        return switch (kind.ordinal()) {
            case 0 -> AngleMath.directionAngle(ox, oy, x, y);
            // The target turns, then moves, until the bullet's travel covers its distance. After
            // 120 ticks it aims at the last step.
            case 1, 3 -> {
                double px = x;
                double py = y;
                double h = heading;
                double turn = kind == AimKind.CIRCULAR ? bearingChange : 0.0;
                for (int t = 1; t <= 120; t++) {
                    if (Math.hypot(px - ox, py - oy) <= bulletSpeed * t) {
                        break;
                    }
                    h += turn;
                    px += velocity * Math.sin(h);
                    py += velocity * Math.cos(h);
                }
                yield AngleMath.directionAngle(ox, oy, px, py);
            }
            case 2 -> {
                double b1 = AngleMath.directionAngle(ox, oy, x, y);
                // The clamp keeps asin defined when the lateral speed exceeds the bullet speed.
                // Example: velocity 8 perpendicular to the line with bullet speed 11 gives asin(8
                // / 11), about 0.814 rad.
                yield robocode.util.Utils.normalAbsoluteAngle(b1 + Math.asin(Math.max(-1, Math.min(1,
                        velocity * Math.sin(heading - b1) / bulletSpeed))));
            }
            case 7 -> AimPredictor.interceptCircular(ox, oy, x, y, heading, velocity, bearingChange, bulletSpeed);
            case 8 -> AimPredictor.interceptLinear(ox, oy, x, y, heading, velocity, bulletSpeed);
            default -> throw new IllegalStateException();
        };
    }

    /**
     * angle is the bullet's actual heading. Waves without computed hypotheses are ignored.
     */
    public void recordHit(Wave wave, double angle) {
        if (wave.hypotheses == null) {
            return;
        }
        boolean anyMatch = false;

        // Shared across slots so that each context decays at most once for this wave.
        boolean[] decayed = new boolean[4];
        for (int s = 0; s < slotCount; s++) {
            double predicted = wave.hypotheses[s];
            if (Double.isNaN(predicted)) {
                continue;
            }
            double error = Math.abs(robocode.util.Utils.normalRelativeAngle(angle - predicted));
            int bin = 0;
            // Example: an error of 1e-5 lands in bin 2 (at least 1e-6, under 1e-4).
            while (bin < errorBounds.length && error >= errorBounds[bin]) {
                bin++;
            }
            errorBins[s][bin]++;
            // The same threshold as errorBounds[2], so matches are exactly bins 0 to 2.
            boolean match = error < 1e-4;
            updateBin(wave.binIndices[s], s, match, decayed);

            anyMatch |= match;
        }
        if (shieldOffset) {
            // Runs after the slots are scored, so this wave's OFFSET angle was judged with the
            // earlier offsets.
            updateOffset(wave, angle);
        }

        // Tally the headline prediction in its context, or in head-on's context when there was none.
        int chosen = wave.chosenBin >= 0 ? wave.chosenBin : wave.binIndices[slotOf(AimKind.HEAD_ON, 1)];
        binWaves[chosen]++;
        if (anyMatch) {
            anyMatches[chosen]++;
        }
        predictedPower[chosen] += wave.predictedPower;
        if (!Double.isNaN(wave.predictedAngle)
                && Math.abs(robocode.util.Utils.normalRelativeAngle(angle - wave.predictedAngle)) < 1e-4) {
            chosenMatches[chosen]++;
        }
    }

    /** Recent head-on errors kept per depth, from which the offset hypothesis takes its mode. */
    private static final int offsetWindow = 40;

    /**
     * Each depth with a head-on angle adds its error to the ring and recomputes the offset. That
     * costs up to 40 * 40 comparisons per depth.
     */
    private void updateOffset(Wave wave, double angle) {
        for (int d = 0; d < 3; d++) {
            double predicted = wave.hypotheses[slotOf(AimKind.HEAD_ON, d)];
            if (Double.isNaN(predicted)) {
                continue;
            }
            double[] history = angleHistory[d];
            // Once 40 errors are stored, each new one overwrites the oldest.
            history[historyCount[d] % offsetWindow] = robocode.util.Utils.normalRelativeAngle(angle - predicted);
            historyCount[d]++;
            // Until the ring fills, only the filled entries are compared.
            int n = Math.min(historyCount[d], offsetWindow);
            // Mode by direct count with tolerance: at least two agreeing entries are needed, and ties go to the
            // earlier entry.
            int bestCount = 0;
            double best = Double.NaN;
            for (int i = 0; i < n; i++) {
                int total = 0;
                double sum = 0;
                for (int j = 0; j < n; j++) {
                    if (Math.abs(history[j] - history[i]) < 1e-4) {
                        total++;
                        sum += history[j];
                    }
                }
                if (total > bestCount) {
                    bestCount = total;
                    best = sum / total;
                }
            }
            offsetAngle[d] = bestCount >= 2 ? best : Double.NaN;
        }
    }

    /** A wave we fired an intercept at: every hypothesis it would have hit counts a visit without a hit. */
    public void recordShotAt(Wave wave, AngleRange opportunity) {
        // Adds a visit without a hit to every slot the opportunity covered, which lowers their
        // rates.
        if (wave.hypotheses == null) {
            return;
        }
        boolean[] decayed = new boolean[4];
        for (int s = 0; s < slotCount; s++) {
            if (wave.wouldHit(opportunity, wave.hypotheses[s])) {
                updateBin(wave.binIndices[s], s, false, decayed);
            }
        }
    }

    /** Decays a context once per wave, then counts a visit and, if matched, a hit. */
    private void updateBin(int bin, int slot, boolean buffer, boolean[] decayed) {
        if (!decayed[bin]) {
            decayed[bin] = true;
            // Decays the whole row, including slots not visited this wave. A wave k waves ago
            // weighs 0.98^k, which halves after about 34 waves.
            for (int i = 0; i < slotCount; i++) {
                hits[bin][i] *= 0.98;
                visits[bin][i] *= 0.98;
            }
        }
        visits[bin][slot]++;
        if (buffer) {
            hits[bin][slot]++;
        }
    }

    /** A wave we fired an intercept at: counts it, and whether it was destroyed. */
    public void recordFired(Wave wave) {
        if (!wave.fired) {
            return;
        }
        // With one wave per call the decayed count approaches 1 / (1 - 0.98) = 50.
        decayedWaves = 0.98 * decayedWaves + 1;
        decayedHits = 0.98 * decayedHits + (wave.hit ? 1 : 0);
        shieldWaves++;
        if (wave.hit) {
            shieldHits++;
        }
    }

    /** Decayed rate of intercepted waves that were destroyed, with a prior of 19.5 in 20. */
    public double shieldRate() {
        // With no data this gives 19.5 / 20 = 0.975. After many waves that were all destroyed it
        // tends to 69.5 / 70, and with none destroyed to 19.5 / 70, about 0.28.
        return (decayedHits + 19.5) / (decayedWaves + 20.0);
    }

    /** The best hit rate of any slot in the given context. */
    public double bestRate(int bin) {
        double best = 0;
        for (int s = 0; s < slotCount; s++) {
            best = Math.max(best, hitRate(bin, s));
        }
        return best;
    }

    /** Consecutive ticks we have been still so far. */
    public int currentStreak() {
        return streak;
    }

    /** The depth of the best-rated slot in the last context, starting from head-on at depth 1. */
    public int bestSlot() {
        // Returns a depth from 0 to 2, since slot % 3 is the depth. A strict comparison keeps
        // head-on at depth 1 unless another slot rates higher.
        int best = slotOf(AimKind.HEAD_ON, 1);
        for (int s = 0; s < slotCount; s++) {
            if (hitRate(3, s) > hitRate(3, best)) {
                best = s;
            }
        }
        return best % 3;
    }

    private void recordTiming(Wave wave) {
        waveCount++;
        powerSum += wave.power();
        long time = wave.fireTime();
        // Intervals count only for increasing times under 100 ticks apart, so the first wave, wave
        // gaps of 100 or more and the first wave after reset add none.
        if (lastFireTime != Long.MIN_VALUE && time > lastFireTime && time - lastFireTime < 100) {
            intervalCount++;
            intervalSum += time - lastFireTime;
        }
        lastFireTime = time;

        int slot = findEnemySlot(time);
        int previous = findEnemySlot(time - 1);
        int waveSlot = findWaveSlot(time - 1);
        // Needs the enemy at the fire tick and the tick before, and our position at the tick
        // before.
        if (slot < 0 || previous < 0 || waveSlot < 0) {
            return;
        }
        sampleCount++;
        double dx = enemyX[slot] - enemyX[previous];
        double dy = enemyY[slot] - enemyY[previous];
        // Only exactly zero movement counts as still.
        if (dx == 0 && dy == 0) {
            stillCount++;
        }
        // Whether the enemy's last step lies on the line towards our previous position.
        double ax = waveX[waveSlot] - enemyX[previous];
        double ay = waveY[waveSlot] - enemyY[previous];
        double distance = Math.hypot(ax, ay);
        // The cross product over the distance is how far the step's end lies from the line from
        // the enemy towards us. Example: a step of (0, 8) with us due north gives 0. Still steps
        // therefore count as on the line too.
        if (distance > 0 && Math.abs(dx * ay - dy * ax) / distance < 0.5) {
            onLineCount++;
        }
    }

    private void resetTiming() {
        lastFireTime = Long.MIN_VALUE;
    }

    public String summary() {
        // Each mean is reported as 0 when nothing was counted.
        return String.format(Locale.ROOT, "waves %d, mean power %.2f, mean interval %.1f, on our line %.3f, still %.3f",
                waveCount, waveCount == 0 ? 0 : powerSum / waveCount,
                intervalCount == 0 ? 0 : intervalSum / intervalCount,
                sampleCount == 0 ? 0 : (double) onLineCount / sampleCount,
                sampleCount == 0 ? 0 : (double) stillCount / sampleCount);
    }

    /** One line per context, the error table per slot, and the shield tally. */
    public void dumpStats() {
        Logger logger = Logger.getInstance();
        for (int bin = 0; bin < 4; bin++) {
            logger.debug(String.format(Locale.ROOT,
                    "Sharp aim %s: %d bullets seen, any hypothesis matched %d, the chosen one %d (predicted %.1f)",
                    bucketNames[bin], binWaves[bin], anyMatches[bin], chosenMatches[bin], predictedPower[bin]));

        }
        // The columns follow errorBounds, then hitRate for contexts 0 to 3.
        StringBuilder errors = new StringBuilder("Sharp aim errors (<1e-9 <1e-6 <1e-4 <1e-3 <1e-2 more; rate moving/still 1-4/5-14/15+):");
        for (AimKind kind : hypotheses) {
            for (int depth = 0; depth < 3; depth++) {
                int slot = slotOf(kind, depth);
                errors.append(String.format(Locale.ROOT, " %s-%d", kind.name().toLowerCase(Locale.ROOT), depth));
                for (long count : errorBins[slot]) {
                    errors.append(' ').append(count);
                }
                errors.append(String.format(Locale.ROOT, " %.2f/%.2f/%.2f/%.2f;",
                        hitRate(0, slot), hitRate(1, slot), hitRate(2, slot), hitRate(3, slot)));
            }
        }
        logger.debug(errors.toString());
        logger.debug(String.format(Locale.ROOT,
                "Shield: %d waves we fired an intercept at, %d destroyed (rate %.2f with prior)",
                shieldWaves, shieldHits, shieldRate()));
    }
}
