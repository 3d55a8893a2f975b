/*
 * Estimates how much a planned movement changes the predicted hit chance of enemy bullets in
 * flight, and checks those estimates against real outcomes. createWave opens a wave every seventh
 * tick and queues virtual bullets (shadows): one for the current state and one per scored plan.
 * processQueue runs them within the turn budget, and when a wave's last shadow has run,
 * completeWave writes the chosen plan's and the current-state gains into per-bullet records.
 * updateWaves, called at turn start, adds break-tick and age-check gains and tracks whether the
 * chosen plan is still being followed. onBulletResolved folds each record into static sums that
 * printStats logs, so the sums span every instance.
 */
package fnh.aim.gain;

import fnh.a.aim.FeatureBuilder;
import fnh.a.aim.ShotIntegrator;
import fnh.aim.grid.OccupancyGrid;
import app.movement.Candidate;
import app.movement.RobotState;
import app.movement.Path;
import fnh.a.gunstats.BulletMath;
import fnh.a.tracking.BulletWave;
import fnh.core.robot.TurnBudget;
import fnh.mega.diagnostics.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import robocode.Bullet;

/**
 * Queues and evaluates bullet-gain shadows and accumulates their calibration
 * statistics.
 */
public final class GainTracker {

    /** Ticks after wave creation at which the live state is checked. */
    static final int[] tickOffsets = {0, 3, 6, 10, 15, 20};

    /**
     * The log handle is fetched once, and printStats writes through it only when Logger.enabled is
     * set.
     */
    private final Logger log = Logger.getInstance();

    // --- Pending virtual-bullet queue ---
    private final ArrayDeque<VirtualBullet> pending = new ArrayDeque<>();
    /**
     * Waves waiting for their break tick; updateWaves removes each one on the first turn whose
     * time reaches breakTick.
     */
    private final List<Wave> waves = new ArrayList<>();

    /** Open records per enemy bullet. */
    private final Map<Bullet, BulletRecord> bullets = new HashMap<>();

    /**
     * Per-bin leaf cache for expectedHits, indexed by IncomingBullet.cellAt; it is cleared on every
     * call because a leaf depends on the shadow's features, so leaves from one shadow would be
     * wrong for another.
     */
    private final OccupancyGrid[] buckets = new OccupancyGrid[73];
    /** EWMA of nanosecond cost per virtual bullet. */
    private double costEstimate = 300_000;
    /**
     * Reused for every record's followed check; Path.stateAt writes the planned state into it
     * before equalsState compares it with the live state.
     */
    private final RobotState snapshotScratch = new RobotState();

    // --- Statistics accumulated over the whole encounter ---
    private static long waveCount;
    /**
     * Waves whose shadows all ran; waves dropped for age never reach this count.
     */
    private static long completedWaves;
    /**
     * unitsRun and unitsDropped count shadows scored by processQueue or discarded there for age.
     */
    private static long unitsRun;
    private static long unitsDropped;
    private static long candidateTotal;
    /**
     * Sum over completed waves of the highest minus the lowest plan-shadow score; the
     * current-state shadow is left out.
     */
    private static double spreadSum;
    /**
     * Sum over completed waves of the absolute difference between the chosen plan's score and the
     * current-state score.
     */
    private static double winnerDiffSum;

    /**
     * Bullets whose plan was followed: predicted and actual hits, and log
     * loss of the conditioned and the current-state prediction.
     */
    private static long followedCount;
    private static long followedHits;
    private static double followedPredicted;
    private static double followedNow;
    private static double followedLogCond;
    private static double followedLogNow;
    /**
     * Bullets that had a conditioned gain but whose plan was left before they resolved.
     */
    private static long unfollowedCount;

    /**
     * Bullets graded with the gain computed when their wave broke, against
     * the current-state prediction.
     */
    private static long firedVirtual;
    /**
     * Only bullets whose wave was evaluated on its exact break tick have a predicted gain and
     * enter these sums.
     */
    private static long hindsightCount;
    private static double hindsightPredicted;
    private static double hindsightNow;
    private static long hindsightHits;
    private static double hindsightLogCond;
    private static double hindsightLogNow;

    /** Hit counts and log loss at each tick offset. */
    private static final long[] offsetCounts = new long[tickOffsets.length];
    private static final long[] offsetHits = new long[tickOffsets.length];
    private static final double[] offsetPredicted = new double[tickOffsets.length];
    private static final double[] offsetNow = new double[tickOffsets.length];
    private static final double[] offsetLogCond = new double[tickOffsets.length];
    private static final double[] offsetLogNow = new double[tickOffsets.length];

    /** Active waves still owed age checks. */
    private final List<Wave> activeWaves = new ArrayList<>();

    /**
     * Regression sums of (hit - now) on (conditioned - now), indexed by the
     * wave's steering flag and by followed (0) or all (1) bullets.
     */
    private static final double[][] slopeXY = new double[2][2];
    private static final double[][] slopeXX = new double[2][2];
    private static final double[][] slopeVar = new double[2][2];
    /**
     * Column 0 receives only followed bullets and column 1 receives every bullet with a
     * conditioned gain, so followed bullets are counted in both columns.
     */
    private static final long[][] slopeCount = new long[2][2];

    /** Steering flag copied into each new wave. */
    private boolean steering;

    /**
     * Summed and worst nanoseconds of single shadow runs, reported in microseconds.
     */
    private static long totalUnitNanos;
    private static long worstUnitNanos;

    /**
     * Turn-start update: evaluates breaking waves, runs due age checks, and
     * clears the followed flag of records whose plan our state has left.
     */
    public void updateWaves(RobotState state, fnh.a.tracking.Wave ownWave, FeatureBuilder features) {
        // A wave is evaluated only on the turn whose time equals breakTick; earlier turns leave it
        // in the list.
        Iterator<Wave> it = waves.iterator();
        while (it.hasNext()) {
            Wave w = it.next();
            if (state.time < w.breakTick) {
                continue;
            }
            // Removed before the readiness checks, so a wave leaves the list on its break tick
            // even when it cannot be evaluated then.
            it.remove();
            // Waves that broke on an earlier tick are dropped without evaluation.
            if (state.time > w.breakTick || ownWave == null || features == null
                    || !features.isReady()) {
                continue;
            }
            // The break-tick shadow uses our live wave with no trail and flightTicks as its tick
            // count.
            VirtualBullet vb = new VirtualBullet(w, w.flightTicks, null,
                    features.features(ownWave, w.target, w.lastPower));
            vb.score = expectedHits(vb, features);
            firedVirtual++;
            for (int i = 0; i < w.hitCandidates.size(); i++) {
                IncomingBullet c = w.hitCandidates.get(i);
                BulletRecord r = bullets.get(c.bullet);
                // A record is updated only by the wave that created it; createWave uses
                // putIfAbsent, so later waves covering the same bullet leave its record untouched.
                if (r != null && r.wave == w) {
                    r.predicted = vb.gains[i];
                }
            }
        }
        // Age checks: each wave runs at most one check per turn, at startTick plus the offset at
        // nextCheck.
        Iterator<Wave> settled = activeWaves.iterator();
        while (settled.hasNext()) {
            Wave w = settled.next();
            // Offsets missed on earlier turns are passed over for good; for example, with
            // startTick 14 at time 21, offsets 0, 3 and 6 (ticks 14, 17, 20) are skipped, and
            // offset 10 (tick 24) waits.
            while (w.nextCheck < tickOffsets.length
                    && w.startTick + tickOffsets[w.nextCheck] < state.time) {
                w.nextCheck++;  // skip checks whose tick has passed
            }
            // Runs only when the tick matches exactly and features are ready; a check missed here
            // is skipped by the loop above on a later turn.
            if (w.nextCheck < tickOffsets.length
                    && w.startTick + tickOffsets[w.nextCheck] == state.time
                    && ownWave != null && features != null && features.isReady()) {
                // Post-increment, so each offset is recorded at most once per wave.
                int k = w.nextCheck++;
                VirtualBullet vb = new VirtualBullet(w, tickOffsets[k], null,
                        features.features(ownWave, w.target, w.lastPower));
                // Only the per-candidate gains left in vb.gains are used; the weighted sum is
                // discarded.
                expectedHits(vb, features);
                for (int i = 0; i < w.hitCandidates.size(); i++) {
                    BulletRecord r = bullets.get(w.hitCandidates.get(i).bullet);
                    if (r != null && r.wave == w) {
                        r.offsetHits[k] = vb.gains[i];
                    }
                }
            }
            // Done once every offset has run or been skipped.
            if (w.nextCheck >= tickOffsets.length) {
                settled.remove();
            }
        }
        // A record stops being followed once our state differs from its plan.
        for (BulletRecord r : bullets.values()) {
            // Skips records with no chosen-plan trail yet, records already marked unfollowed, and
            // records past the last tick of their plan.
            if (r.segment == null || !r.followed || state.time > r.segmentEnd) {
                continue;
            }
            // A negative index means the trail has no entry for this tick, and the flag is left as
            // it is.
            int idx = r.segment.indexOfTime(state.time);
            // The shown code never sets followed back to true, so one mismatch settles it.
            if (idx >= 0 && !r.segment.stateAt(idx, snapshotScratch).equalsState(state)) {
                r.followed = false;
            }
        }
    }

    /**
     * Every seventh tick with an empty queue, opens a wave over the enemy
     * bullets and enqueues its shadows: one for the current state and one per
     * scored plan long enough to reach the wave's flight time.
     */
    public void createWave(long time, Candidate chosen, List<Candidate> scored,
                           List<BulletWave> enemyBullets,
                           fnh.a.tracking.Wave ownWave, fnh.a.tracking.Wave target, FeatureBuilder features,
                           double bulletSpeed, double maxEscape) {
        // Opens at most one wave per seven ticks, and only after the previous wave's shadows have
        // all been run or dropped.
        if (time % 7 != 0 || !pending.isEmpty() || target == null || ownWave == null
                || features == null || !features.isReady() || chosen == null
                || target.getEnergy() <= 0 || enemyBullets.isEmpty()) {
            return;
        }
        Wave w = new Wave(time, target, bulletSpeed, maxEscape);
        w.steering = steering;
        // Sums each usable bullet's remaining ticks to the target wave's origin, counting at least
        // 1 tick per bullet.
        double gap = 0;
        for (BulletWave bullet : enemyBullets) {
            // Bullets for which IncomingBullet.create returns null get no gains and no record from this
            // wave.
            IncomingBullet ready = IncomingBullet.create(bullet, time, target);
            if (ready != null) {
                w.hitCandidates.add(ready);
                gap += Math.max(1, bullet.positionAt(time)
                        .distanceTo(target.getOrigin()) / ready.bulletSpeed);
            }
        }
        if (w.hitCandidates.isEmpty()) {
            return;
        }
        // The flight time is half the mean remaining ticks, at least 1; for example, bullets with
        // 40 and 20 ticks left give 60 / 2 / 2 = 15, so the wave breaks 15 ticks after it opens.
        int hit = (int) Math.max(1, Math.round(gap / w.hitCandidates.size() / 2));
        waveCount++;
        candidateTotal += w.hitCandidates.size();

        // Every shadow of this wave builds its features with the last candidate's power.
        double power = w.hitCandidates.get(w.hitCandidates.size() - 1).power;
        w.target = target;
        w.lastPower = power;
        w.flightTicks = hit;
        w.breakTick = time + hit;
        waves.add(w);
        activeWaves.add(w);
        // A bullet already held by an earlier wave keeps that wave's record.
        for (IncomingBullet c : w.hitCandidates) {
            bullets.putIfAbsent(c.bullet, new BulletRecord(w));
        }

        // Current-state shadow: our live wave, no trail, ticks -1.
        w.fireBullet = new VirtualBullet(w, -1, null,
                features.features(ownWave, target, power));
        pending.add(w.fireBullet);
        for (Candidate e : scored) {
            // Plans whose trail has no entry at the flight time cannot place us when the wave
            // breaks, so they get no shadow.
            if (e.getWave() == null || hit >= e.getWave().count()) {
                continue;  // plan too short for the flight time
            }
            // The shadow works on its own Path, filled from the plan's trail.
            Path shadow = new Path(e.getWave().capacity());
            shadow.copyFrom(e.getWave());
            // Our wave as it would be after following this plan.
            fnh.a.tracking.Wave env = BulletGainShadow.waveAt(ownWave.getName(), shadow, hit);
            VirtualBullet vb = new VirtualBullet(w, hit, shadow,
                    features.features(env, target, power));
            // The chosen plan is found by reference; if it is missing from scored or too short,
            // hitBullet stays null and completeWave writes no conditioned gains.
            if (e == chosen) {
                w.hitBullet = vb;
            }
            w.firedBullets.add(vb);
            pending.add(vb);
        }
        // One count per plan shadow plus the current-state shadow; processQueue counts it down and
        // completes the wave at zero.
        w.pendingCount = w.firedBullets.size() + 1;
        return;
    }

    /**
     * Runs queued shadows while the turn budget allows; shadows of waves seven
     * or more ticks old are dropped.
     */
    public void processQueue(long turn, long turnStart, FeatureBuilder current) {
        while (!pending.isEmpty()) {
            VirtualBullet head = pending.peek();
            // Shadows queue in wave order, so the whole run of an old wave's shadows is dropped;
            // that wave never reaches zero pending and is never completed.
            if (turn - head.wave.startTick >= 7) {
                while (!pending.isEmpty() && pending.peek().wave == head.wave) {
                    pending.poll();
                    unitsDropped++;
                }
                continue;
            }
            // Stops for this turn when the estimated cost of one more shadow no longer fits; the
            // rest stay queued for later turns.
            if (!TurnBudget.getInstance().canRunSince(turnStart, System.nanoTime(), costEstimate)) {
                return;
            }
            pending.poll();
            long start = System.nanoTime();
            head.score = expectedHits(head, current);
            long took = System.nanoTime() - start;
            // Moving average with weight 0.2 on the newest run; for example, an estimate of 300000
            // ns and a run of 100000 ns give 260000 ns.
            costEstimate = 0.8 * costEstimate + 0.2 * took;
            unitsRun++;
            totalUnitNanos += took;
            worstUnitNanos = Math.max(worstUnitNanos, took);
            // The last shadow of a wave triggers completion.
            if (--head.wave.pendingCount == 0) {
                completeWave(head.wave);
            }
        }
    }

    /**
     * Hit chance of each of the wave's bullets under the shadow's features,
     * summed with per-bullet weights. Leaves are fetched once per bin.
     */
    private double expectedHits(VirtualBullet vb, FeatureBuilder current) {
        Wave w = vb.wave;
        // Cleared so leaves fetched for another shadow's features are not reused.
        Arrays.fill(buckets, null);
        double sum = 0;
        vb.gains = new double[w.hitCandidates.size()];
        for (int i = 0; i < w.hitCandidates.size(); i++) {
            IncomingBullet c = w.hitCandidates.get(i);
            // Each candidate's integrated hit chance is capped at 1; the bin lookup fetches a leaf
            // only the first time a bin is needed.
            double g = Math.min(1, ShotIntegrator.integrate(c.origin, c.bearing, c.bulletSpeed,
                    c.firstTick, c.lastTick,
                    tick -> {
                        int b = c.cellAt(tick, w.enemyTick);
                        if (buckets[b] == null) {
                            buckets[b] = current.queryLeaf(vb.features, b);
                        }
                        return buckets[b];
                    },
                    tick -> c.cellAt(tick, w.enemyTick),
                    w.enemyPos, w.headingCos, w.headingSin,
                    w.bulletSpeed, w.maxEscape, null));
            vb.gains[i] = g;
            // The score is the sum of the capped gains, each weighted by BulletMath.bulletValue of
            // the candidate's power; the unweighted gains stay in vb.gains by candidate index.
            sum += g * BulletMath.bulletValue(c.power);
        }
        return sum;
    }

    private void completeWave(Wave w) {
        completedWaves++;
        // The spread runs over plan shadows only.
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (VirtualBullet vb : w.firedBullets) {
            lo = Math.min(lo, vb.score);
            hi = Math.max(hi, vb.score);
        }
        // Without plan shadows lo and hi stay infinite, so no spread is added.
        if (!w.firedBullets.isEmpty()) {
            spreadSum += hi - lo;
        }
        // Conditioned and current-state gains reach records only when the chosen plan had a
        // shadow.
        if (w.hitBullet != null) {
            winnerDiffSum += Math.abs(w.hitBullet.score - w.fireBullet.score);
            for (int i = 0; i < w.hitCandidates.size(); i++) {
                BulletRecord r = bullets.get(w.hitCandidates.get(i).bullet);
                if (r != null && r.wave == w) {
                    r.conditioned = w.hitBullet.gains[i];
                    r.now = w.fireBullet.gains[i];
                    r.segment = w.hitBullet.segment;
                    // The followed check runs until the wave's flight time has passed.
                    r.segmentEnd = w.startTick + w.hitBullet.ticks;
                }
            }
        }
        // Logs every 50th completed wave.
        if (completedWaves % 50 == 0) {
            printStats();
        }
    }

    /**
     * Accumulates calibration statistics for a resolved bullet and drops its
     * record. Nothing is accumulated unless countable and the current-state
     * value is known.
     */
    public void onBulletResolved(Bullet b, boolean hit, boolean countable) {
        // The record is removed whatever happens next, so each bullet is counted at most once.
        BulletRecord r = bullets.remove(b);
        // Without a current-state gain there is nothing to compare against, so the bullet adds to
        // no statistic.
        if (r == null || !countable || Double.isNaN(r.now)) {
            return;
        }
        if (!Double.isNaN(r.predicted)) {
            hindsightCount++;
            hindsightPredicted += r.predicted;
            hindsightNow += r.now;
            if (hit) {
                hindsightHits++;
            }
            hindsightLogCond += logLoss(r.predicted, hit);
            hindsightLogNow += logLoss(r.now, hit);
        }
        // Each age check that ran adds to its own offset column.
        for (int k = 0; k < tickOffsets.length; k++) {
            if (!Double.isNaN(r.offsetHits[k])) {
                offsetCounts[k]++;
                if (hit) {
                    offsetHits[k]++;
                }
                offsetPredicted[k] += r.offsetHits[k];
                offsetNow[k] += r.now;
                offsetLogCond[k] += logLoss(r.offsetHits[k], hit);
                offsetLogNow[k] += logLoss(r.now, hit);
            }
        }
        // Conditioned gains exist only when the wave completed with a chosen-plan shadow.
        if (Double.isNaN(r.conditioned)) {
            return;
        }
        double dx = r.conditioned - r.now;
        double dy = (hit ? 1 : 0) - r.now;
        int rival = r.wave.steering ? 1 : 0;
        // Starts at column 0 for followed bullets and at column 1 otherwise.
        for (int plan = r.followed ? 0 : 1; plan < 2; plan++) {
            slopeXY[rival][plan] += dx * dy;
            slopeXX[rival][plan] += dx * dx;
            // Sums the variance of the hit term under the current-state chance, weighted by dx
            // squared.
            slopeVar[rival][plan] += dx * dx * r.now * (1 - r.now);
            slopeCount[rival][plan]++;
        }
        if (!r.followed) {
            unfollowedCount++;
            return;
        }
        followedCount++;
        followedPredicted += r.conditioned;
        followedNow += r.now;
        if (hit) {
            followedHits++;
        }
        followedLogCond += logLoss(r.conditioned, hit);
        followedLogNow += logLoss(r.now, hit);
    }

    /** Negative log of the outcome's probability, clamped away from 0 and 1. */
    private static double logLoss(double p, boolean hit) {
        // Clamped so a certain but wrong prediction costs at most -ln 0.001, about 6.91, instead
        // of infinity.
        p = Math.max(0.001, Math.min(0.999, p));
        return -Math.log(hit ? p : 1 - p);
    }

    public void printStats() {
        // Nothing is logged before the first wave opens.
        if (waveCount == 0) {
            return;
        }
        if (Logger.enabled) {
            // Averages divide by their counts only when the counts are nonzero.
            log.debug(String.format("BulletGain in flight: %d samples (%d complete; %d units run, "
                            + "%d dropped over budget), %.1f bullets per sample; gain spread across "
                            + "candidates %.4f, |winner conditioned - now| %.4f; calibration over %d "
                            + "bullets: predicted conditioned %.1f / now %.1f hits, actual %d, log "
                            + "loss conditioned %.4f vs now %.4f per bullet (%d dropped: path not "
                            + "followed); hindsight over %d bullets: predicted %.1f / now %.1f hits, "
                            + "actual %d, log loss hindsight %.4f vs now %.4f per bullet; units "
                            + "%.0f \u00b5s mean, %.0f worst",
                    waveCount, completedWaves, unitsRun, unitsDropped,
                    (double) candidateTotal / waveCount,
                    completedWaves == 0 ? 0 : spreadSum / completedWaves,
                    completedWaves == 0 ? 0 : winnerDiffSum / completedWaves,
                    followedCount, followedPredicted, followedNow, followedHits,
                    followedCount == 0 ? 0 : followedLogCond / followedCount,
                    followedCount == 0 ? 0 : followedLogNow / followedCount, unfollowedCount,
                    hindsightCount, hindsightPredicted, hindsightNow, hindsightHits,
                    hindsightCount == 0 ? 0 : hindsightLogCond / hindsightCount,
                    hindsightCount == 0 ? 0 : hindsightLogNow / hindsightCount,
                    unitsRun == 0 ? 0 : totalUnitNanos / 1000.0 / unitsRun, worstUnitNanos / 1000.0));
        }
        // One entry per age offset: checks, hits, summed age-check and current-state predictions,
        // and mean log losses.
        StringBuilder offsets = new StringBuilder("BulletGain offsets (our actual state k ticks later vs now):");
        for (int k = 0; k < tickOffsets.length; k++) {
            long n = offsetCounts[k];
            offsets.append(String.format(" k=%d n=%d hits %d pred %.1f/%.1f ll %.4f/%.4f;",
                    tickOffsets[k], n, offsetHits[k], offsetPredicted[k], offsetNow[k],
                    n == 0 ? 0 : offsetLogCond[k] / n, n == 0 ? 0 : offsetLogNow[k] / n));
        }
        if (Logger.enabled) {
            log.debug(offsets.toString());
        }
        // Raw sums for each steering and plan column, so the slope can be worked out as xy / xx.
        StringBuilder slope = new StringBuilder("BulletGain slope (hit - now on conditioned - now):");
        for (int rival = 0; rival < 2; rival++) {
            for (int plan = 0; plan < 2; plan++) {
                slope.append(String.format(" %s/%s n %d xx %.5f xy %.5f var %.5f;",
                        rival == 1 ? "steering" : "off", plan == 0 ? "followed" : "all",
                        slopeCount[rival][plan], slopeXX[rival][plan], slopeXY[rival][plan],
                        slopeVar[rival][plan]));
            }
        }
        if (Logger.enabled) {
            log.debug(slope.toString());
        }
    }

    /**
     * Only waves created after this call carry the new flag.
     */
    public void setSteering(boolean steering) {
        this.steering = steering;
    }
}
