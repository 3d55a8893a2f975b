package fnh.a.e.bulletgain;

import fnh.mega.diagnostics.Logger;
import app.geometry.Point;
import aim.gun.AimSolver;
import aim.gun.TreeFeatureBuilder;
import fnh.target.point.grid.VisitGrid;
import app.movement.Candidate;
import app.movement.MoveState;
import app.movement.Trail;
import fnh.bot.tracking.RobotSnapshot;
import fnh.bot.tracking.RobotSnapshotBuilder;
import robocode.Rules;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.IntUnaryOperator;

/**
 * Diagnostics for BulletGainScorer: compares the gun-model leaf for the state the candidate path reaches with the
 * leaf for the current state, scoring both against the enemy's actual position once it fires.
 */
public final class BulletGainShadow {

    private final Logger log = Logger.getInstance();
    private final AimSolver tracker = new AimSolver();
    private final Random random = new Random(1);
    private final List pendingShadows = new ArrayList(); // ShadowSample
    // aims waiting to run, at most one per tick
    private final ArrayDeque pendingAims = new ArrayDeque();
    private final VisitGrid[] bufferCache = new VisitGrid[73];

    /**
     * Static, so the counters add up across instances for the whole run.
     */
    private static long shadowSamples;
    private static long conditionedChanged;
    private static long nowAimCount;
    private static double nowErrorSum;
    private static long otherAimCount;
    private static double otherErrorSum;
    private static long likelihoodSamples;
    private static long droppedSamples;
    private static double logLikelihoodSum;
    private static long betterCount;
    private static long worseCount;
    private static long aimCount;
    private static long aimNanos;
    private static long worstNanos;

    /** Scores samples whose bullet has been fired, drops stale or unfollowed ones, and runs at most one pending aim. */
    public void onTick(MoveState moveState, RobotSnapshot firedWave, TreeFeatureBuilder feat) {
        for (Iterator it = pendingShadows.iterator(); it.hasNext(); ) {
            ShadowSample sample = (ShadowSample) it.next();
            // At the hit tick the sample survives only if our actual state matches the path state.
            if (moveState.time == sample.hitTick) {
                if (!moveState.sameAs(sample.enemyState)) {
                    droppedSamples++;
                    it.remove();
                    continue;
                }
                sample.hit = true;
            }
            // A sample whose hit tick never matched is removed unscored.
            if (firedWave != null && firedWave.getFireTime() == sample.fireTick) {
                if (sample.hit) scoreSample(sample, firedWave);
                it.remove();
            } else if (moveState.time > sample.fireTick + 2) {
                it.remove();
            }
        }

        // poll removes the aim even when features are not ready, so that aim is lost.
        PendingAim pending = (PendingAim) pendingAims.poll();
        if (pending != null && feat != null && feat.isReady()) {
            runAim(pending, feat);
        }
    }

    /**
     * Every 7th tick, looks up the gun-model leaf for the state the candidate path reaches at the bullet's
     * segment and the leaf for the current state, and keeps the pair for scoring once the enemy fires.
     */
    public void queueShadow(long currentTime, Candidate candidate, List bulletWaves, RobotSnapshot wave, RobotSnapshot target, TreeFeatureBuilder feat,
                             double bulletDistance, double approachRate, double bulletPower, double lateralSide, double advanceSign) {
        // Runs only every 7th tick to bound the cost.
        if (currentTime % 7L != 0) return;
        if (target == null || wave == null || feat == null || !feat.isReady() || target.getMaxDistance() <= 0) return;
        if (bulletPower < 0.1) return;
        if (candidate == null) return;
        // The 1e-9 keeps exact quotients from rounding up: 100 / 20 gives 5, not 6.
        int segment = (int) Math.ceil(bulletDistance / approachRate - 1e-9);
        Trail trail = candidate.getWave();
        // segment + 1 must also be a valid trail point, since the onset uses it.
        if (segment < 1 || segment + 1 >= trail.size()) return;

        long fireDelay = Math.max(0, currentTime - target.getFireTime());
        // Features of the current state. The next line takes the path's state at segment.
        double[] shadowFeatures = feat.features(wave, target, bulletPower);
        double[] nowClone = feat.features(stateAt(wave.getBotName(), trail, segment), target, bulletPower);
        shadowSamples++;
        // For example, delay 2, segment 5 and 220 px at speed 11 give bin 2 + 5 + 1 + 20 = 28,
        // capped at 72.
        int onsetBin = (int) Math.min(72L,
                fireDelay + segment + 1 + (int) Math.round(
                        new Point(trail.xAt(segment + 1), trail.yAt(segment + 1)).distanceTo(target.getOriginPosition())
                                / Rules.getBulletSpeed(bulletPower)));
        VisitGrid conditioned = feat.queryTreeSample(nowClone, onsetBin);
        VisitGrid nowLeaf = feat.queryTreeSample(shadowFeatures, onsetBin);
        // Leaves are compared by identity.
        if (conditioned != nowLeaf) conditionedChanged++;
        MoveState enemyState = trail.stateAt(segment, new MoveState());
        // The fifth argument is the target's firing heading. The fire tick is the target's fire
        // time plus the onset bin.
        pendingShadows.add(new ShadowSample(conditioned, nowLeaf, target.getOriginPosition(), target.firingHeading(),
                target.getFireTime() + onsetBin, enemyState.time, enemyState));
    }

    /** Runs one queued aim, books its hit probability into its result and times it. */
    private void runAim(PendingAim pending, TreeFeatureBuilder feat) {
        long start = System.nanoTime();
        // The cached grids belong to the previous aim's distribution.
        Arrays.fill(bufferCache, null);
        IntUnaryOperator timeFn = n -> (int) Math.min(72L, pending.start + pending.tick + n);
        double p = tracker.solveAim(pending.position, pending.origin, pending.bulletSpeed, pending.heading,
                n -> {
                    int t = timeFn.applyAsInt(n);
                    if (bufferCache[t] == null) bufferCache[t] = feat.queryTreeSample(pending.distribution, t);
                    return bufferCache[t];
                },
                timeFn, pending.lateral, pending.advancing, null).value();
        long elapsed = System.nanoTime() - start;
        aimCount++;
        aimNanos += elapsed;
        if (elapsed > worstNanos) worstNanos = elapsed;
        AimResult result = pending.result;
        switch (pending.timing) {
            case CONDITIONED: result.conditionedP = p; break;
            case NOW: result.nowP = p; break;
            case OTHER:
                result.conditionedOther = p;
                result.resolved = true;
                break;
        }
        // NOW and OTHER errors are measured against conditionedP, so each result's CONDITIONED aim
        // must be queued first.
        if (pending.timing == AimTiming.NOW) {
            nowAimCount++;
            nowErrorSum += Math.abs(result.conditionedP - result.nowP);
        }
        if (pending.timing == AimTiming.OTHER) {
            otherAimCount++;
            otherErrorSum += Math.abs(result.conditionedP - result.conditionedOther);
        }
    }

    /**
     * The robot's snapshot at tick k of the trail, linked to its snapshot one tick before.
     */
    static RobotSnapshot stateAt(String bot, Trail trail, int k) {
        // k - 1 must be a valid trail index, so k >= 1. Both callers ensure this.
        RobotSnapshot previous = buildState(bot, trail, k - 1).build();
        return buildState(bot, trail, k).setPreviousWave(previous).build();
    }

    private static RobotSnapshotBuilder buildState(String bot, Trail trail, int k) {
        return new RobotSnapshotBuilder().setBotName(bot)
                .setOriginPosition(new Point(trail.xAt(k), trail.yAt(k)))
                .setHeading(trail.headingAt(k)).setVelocity(trail.velocityAt(k))
                .setFireTime(trail.getStartTime() + k);
    }

    /**
     * Log-likelihood ratio of the fired snapshot's position, taken relative to the sample's position and
     * heading, under the conditioned leaf versus the current leaf.
     */
    private void scoreSample(ShadowSample sample, RobotSnapshot firedWave) {
        // Rotates by the value stored as bulletPower, which queueShadow fills with the firing
        // heading.
        Point localPosition = firedWave.getOriginPosition().minus(sample.targetPosition).rotate(sample.bulletPower);
        double conditioned = likelihoodAt(sample.conditionedLeaf, localPosition);
        double now = likelihoodAt(sample.currentLeaf, localPosition);
        // The 1e-4 floor keeps the ratio finite: a density of 0.02 against the floor gives log
        // 200, about 5.3.
        double logRatio = Math.log(conditioned / now);
        likelihoodSamples++;
        logLikelihoodSum += logRatio;
        // Within the tolerance, a sample counts as neither better nor worse.
        if (logRatio > 1e-12) betterCount++;
        else if (logRatio < -1e-12) worseCount++;
    }

    /** Density at p, floored at 1e-4; a missing or empty grid or a point outside it gets the floor. */
    private static double likelihoodAt(VisitGrid grid, Point p) {
        double d = grid == null || grid.getVisits() == 0 || !grid.isInside(p.getX(), p.getY())
                ? 1e-4 : Math.max(1e-4, grid.densityAt(p.getX(), p.getY()));
        return d;
    }

    public void report() {
        if (shadowSamples == 0) return;
        log.debug(String.format("BulletGain shadow: %d samples; conditioning changed the leaf in %.1f%%, "
                        + "|P(hit) conditioned - now| %.4f (%d); P(hit) winner vs another candidate %.4f (%d); "
                        + "enemy position log-likelihood conditioned vs now %+.4f per sample over %d "
                        + "(better %d, worse %d; %d dropped: path not followed); aims %.0f µs mean, %.0f worst",
                shadowSamples, 100.0 * conditionedChanged / shadowSamples,
                nowAimCount == 0 ? 0.0 : nowErrorSum / nowAimCount, nowAimCount,
                otherAimCount == 0 ? 0.0 : otherErrorSum / otherAimCount, otherAimCount,
                likelihoodSamples == 0 ? 0.0 : logLikelihoodSum / likelihoodSamples, likelihoodSamples,
                betterCount, worseCount, droppedSamples,
                aimCount == 0 ? 0.0 : aimNanos / 1000.0 / aimCount, worstNanos / 1000.0));
    }
}
