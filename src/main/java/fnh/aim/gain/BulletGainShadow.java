/*
 * Measures whether conditioning the enemy's gun model on the bot's planned path changes its
 * prediction. recordShot, at most every seventh tick, builds features from the current own wave
 * and from one rebuilt at the winning path's first arrival tick. It stores both leaves in a
 * PendingShot and counts leaf changes. resolvePending, once per visit, drops shots whose path was
 * not followed, scores the rest when the enemy fires at the expected time, and runs one queued
 * aim. All counters are static, so report covers every instance.
 */
package fnh.aim.gain;

import app.geometry.Point;
import aim.gun.AimSolver;
import fnh.a.aim.FeatureBuilder;
import fnh.aim.grid.OccupancyGrid;
import app.movement.Candidate;
import app.movement.RobotState;
import app.movement.Path;
import fnh.a.tracking.Wave;
import fnh.a.tracking.WaveBuilder;
import fnh.mega.diagnostics.Logger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.IntUnaryOperator;

import robocode.Rules;

/** Measurement harness for bullet gain: compares the enemy's leaf under the own wave taken at
 *  the winning candidate's path with the leaf under the current own wave, scores both against
 *  the enemy's realised fire position, and logs the statistics. */
public final class BulletGainShadow {
    private final Logger logger = Logger.getInstance();
    private final AimSolver integrator = new AimSolver();
    private final Random random = new Random(1L);
    /**
     * Shots from recordShot waiting for their arrival tick and for the enemy wave fired at their
     * expected time.
     */
    private final List pending = new ArrayList();
    // queued aims, handled one per visit
    private final ArrayDeque queue = new ArrayDeque();
    /**
     * Leaves per tick index for the request being aimed; indices are capped at 72 so they fit.
     */
    private final OccupancyGrid[] cache = new OccupancyGrid[73];

    private static long samples;
    private static long conditionedChanged;
    // |P(hit) conditioned - P(hit) now|
    private static long nowCount;
    private static double nowErrorSum;
    // |P(hit) conditioned - P(hit) other|
    private static long otherCount;
    private static double otherErrorSum;
    // log-likelihood of the enemy's realised position, conditioned vs now
    private static long llCount;
    // shots whose path was not followed
    private static long dropped;
    private static double llSum;
    private static long better;
    private static long worse;
    // aim timing
    private static long aimCount;
    private static long aimNanos;
    private static long worstNanos;

    /** Call once per visit: resolves the pending shots against the robot's state and the
        enemy's newest wave, then aims at most one queued request. */
    public void resolvePending(final RobotState robot, final Wave lastEnemyWave, final FeatureBuilder pathSampler) {
        final Iterator it = pending.iterator();
        while (it.hasNext()) {
            final PendingShot pair = (PendingShot) it.next();
            // At the recorded arrival tick the robot's state must equal the planned one; otherwise
            // the sample is dropped, since the path it was conditioned on never happened.
            if (robot.time == pair.arrivalTime) {
                if (robot.equalsState(pair.wave)) pair.hit = true;
                else {
                    // the path was not followed
                    ++dropped;
                    it.remove();
                    continue;
                }
            }
            // pair.fireTime is the enemy wave's fire time plus the label, so this matches only a
            // wave fired when predicted; only shots confirmed at arrival are scored, and the
            // others are discarded.
            if (null != lastEnemyWave && lastEnemyWave.getFireTime() == pair.fireTime) {
                if (pair.hit) scorePending(pair, lastEnemyWave);
                it.remove();
            } else if (robot.time > pair.fireTime + 2) {
                it.remove();
            }
        }
        // At most one request is aimed per call, which bounds the cost of each visit.
        final AimRequest request = (AimRequest) queue.poll();
        if (null != request && null != pathSampler && pathSampler.isReady()) aimAndScore(request, pathSampler);
    }

    /** Records the winning candidate of a shot for later scoring. */
    public void recordShot(
        final long time,
        final Candidate winner,
        final List candidates,
        final Wave ownWave,
        final Wave enemyWave,
        final FeatureBuilder pathSampler,
        final double distance,
        final double bulletSpeed,
        final double bulletPower,
        final double xGain,
        final double yGain
    ) {
        // sample every seventh tick only
        if (0 != time % 7) return;
        if (null == enemyWave || null == ownWave || null == pathSampler || !pathSampler.isReady()) return;
        if (enemyWave.getEnergy() <= 0.0 || bulletPower < 0.1 || null == winner) return;
        // Ticks until a bullet from the origin covers the distance; the small epsilon stops an
        // exact multiple such as 140/14 from rounding up to 11 through floating-point error.
        final int firstAt = (int) Math.ceil(distance / bulletSpeed - 1e-9);
        final Path trail = winner.getWave();
        // The trail is read at firstAt and at firstAt + 1, so both positions must exist.
        if (firstAt < 1 || firstAt + 1 >= trail.count()) return;
        // Ticks since the enemy wave fired, never negative.
        final long delay = Math.max(0L, time - enemyWave.getFireTime());
        final double[] now = pathSampler.features(ownWave, enemyWave, bulletPower);
        // The own wave is rebuilt from the winner's path at firstAt, which waveAt needs to be at
        // least 1.
        final double[] conditioned = pathSampler.features(
            waveAt(ownWave.getName(), trail, firstAt),
            enemyWave,
            bulletPower);
        ++samples;
        // the leaf index at which a bullet from the path's next position would reach the enemy
        final int travel = (int) Math.round(
            new Point(trail.xAt(firstAt + 1), trail.yAt(firstAt + 1)).distanceTo(enemyWave.getOrigin()) / Rules
                .getBulletSpeed(bulletPower));
        // travel is the rounded number of ticks a bullet of this power needs from the path's next
        // position to the enemy's origin; with delay 3, firstAt 10 and travel 20 the label is 34,
        // and the cap keeps it at most 72, matching the clamp in aimAndScore.
        final int label = (int) Math.min(72L, delay + (firstAt + 1) + travel);
        final OccupancyGrid onTruth = pathSampler.queryLeaf(conditioned, label);
        final OccupancyGrid offTruth = pathSampler.queryLeaf(now, label);
        // Compared by reference, so this counts samples where the two feature vectors select
        // different leaf objects.
        if (onTruth != offTruth) ++conditionedChanged;
        final RobotState state = trail.stateAt(firstAt, new RobotState());
        final Point fireAt = enemyWave.getOrigin();
        // Arguments fill PendingShot in order: the conditioned and current leaves, the enemy's
        // origin, the enemy wave's absolute bearing (which scorePending rotates by), the expected
        // fire time, and the planned arrival tick and state.
        pending.add(new PendingShot(
            onTruth,
            offTruth,
            fireAt,
            enemyWave.getAbsoluteBearing(),
            enemyWave.getFireTime() + label,
            state.time,
            state));
    }

    private void aimAndScore(final AimRequest request, final FeatureBuilder pathSampler) {
        final long started = System.nanoTime();
        // The cache is keyed only by tick, so it is cleared before each request's leaves are
        // queried.
        Arrays.fill(cache, null);
        // Tick indices are offset by the request's start and flight ticks and capped at 72.
        final IntUnaryOperator tickAt = tick -> (int) Math.min(
            72L,
            request.startTick + request.flightTicks + tick);
        final double probability = integrator.solveAim(
            request.origin,
            request.target,
            request.bulletSpeed,
            request.bearing,
            tick -> {
                final int p = tickAt.applyAsInt(tick);
                if (cache[p] == null) cache[p] = pathSampler.queryLeaf(request.leaves, p);
                return cache[p];
            },
            tickAt,
            request.power,
            request.radius,
            null).peakMass();
        // The elapsed time feeds the mean and worst aim timings in report.
        final long took = System.nanoTime() - started;
        ++aimCount;
        aimNanos += took;
        if (took > worstNanos) worstNanos = took;
        final ShadowResult result = request.result;
        switch (request.kind) {
        case CONDITIONED:
            result.conditioned = probability;
            break;
        case NOW:
            result.now = probability;
            break;
        case OTHER:
            result.other = probability;
            result.hasOther = true;
            break;
        default:
            break;
        }
        // The NOW and OTHER errors compare with result.conditioned, so the CONDITIONED request for
        // the same result must be aimed first.
        if (request.kind == Kind.NOW) {
            ++nowCount;
            nowErrorSum += Math.abs(result.conditioned - result.now);
        }
        if (request.kind == Kind.OTHER) {
            ++otherCount;
            otherErrorSum += Math.abs(result.conditioned - result.other);
        }
    }

    /** The own wave built from the trail at {@code startPosition}, linked to the one built
        from the position before it. */
    static Wave waveAt(final String at, final Path wave, final int startPosition) {
        // The previous wave comes from startPosition − 1, so startPosition must be at least 1.
        final Wave previous = waveBuilder(at, wave, startPosition - 1).build();
        return waveBuilder(at, wave, startPosition).setPrevious(previous).build();
    }

    private static WaveBuilder waveBuilder(final String at, final Path wave, final int position) {
        return new WaveBuilder().withName(at)
            .setOrigin(new Point(wave.xAt(position), wave.yAt(position)))
            .setHeading(wave.headingAt(position))
            .setVelocity(wave.velocityAt(position))
            .setTime(wave.startTime() + position);
    }

    private void scorePending(final PendingShot pair, final Wave enemyWave) {
        // the enemy's fire position relative to the recorded origin, rotated by the recorded angle
        final Point actual = enemyWave.getOrigin().minus(pair.target).rotate(pair.bulletPower);
        // Both likelihoods are floored at 0.0001, so the log ratio is finite; when both grids
        // miss, it is 0 and counts as neither better nor worse.
        final double conditioned = likelihood(pair.conditioned, actual);
        final double detailed = likelihood(pair.now, actual);
        final double logRatio = Math.log(conditioned / detailed);
        ++llCount;
        llSum += logRatio;
        if (logRatio > 1e-12) ++better;
        else if (logRatio < -1e-12) ++worse;
    }

    private static double likelihood(final OccupancyGrid grid, final Point point) {
        // A null, empty or out-of-range grid gives the floor value instead of zero.
        if (null == grid || 0 == grid.getSampleCount() || !grid.isInside(point.getX(), point.getY())) return 0.0001;
        return Math.max(0.0001, grid.densityAt(point.getX(), point.getY()));
    }

    /** Logs the totals gathered so far (static, so they span all instances). */
    public void report() {
        // Nothing is logged before the first sample, and each mean below guards its own zero
        // count.
        if (samples == 0L) return;
        if (Logger.enabled) logger.debug(String.format(
            "BulletGain shadow: %d samples; conditioning changed the leaf in %.1f%%, |P(hit) conditioned - now| %.4f (%d); P(hit) winner vs another candidate %.4f (%d); enemy position log-likelihood conditioned vs now %+.4f per sample over %d (better %d, worse %d; %d dropped: path not followed); aims %.0f µs mean, %.0f worst",
            Long.valueOf(samples), Double.valueOf(100.0 * conditionedChanged / samples),
            Double.valueOf(nowCount == 0 ? 0.0 : nowErrorSum / nowCount), Long.valueOf(nowCount),
            Double.valueOf(otherCount == 0 ? 0.0 : otherErrorSum / otherCount), Long.valueOf(otherCount),
            Double.valueOf(llCount == 0 ? 0.0 : llSum / llCount), Long.valueOf(llCount),
            Long.valueOf(better), Long.valueOf(worse), Long.valueOf(dropped),
            Double.valueOf(aimCount == 0 ? 0.0 : aimNanos / 1e3 / aimCount),
            Double.valueOf(worstNanos / 1e3)));
    }
}
