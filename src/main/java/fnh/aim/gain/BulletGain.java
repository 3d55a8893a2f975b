/*
 * Scores movement candidates by how likely the tracked enemy bullets are to hit along each
 * candidate's path. prepare must run before value on each tick: it filters the bullets, keeps them
 * sorted by flight time and caches the enemy wave's geometry, and if it bails out, value returns
 * 0. value samples the path's features once at the mean flight time and integrates every kept
 * bullet through ShotIntegrator with per-tick leaf lookups. It then sums the hit estimates,
 * weighted by flight-time decay and bullet power.
 */
package fnh.aim.gain;

import app.geometry.Point;
import fnh.a.aim.BulletRegistry;
import fnh.a.aim.FeatureBuilder;
import fnh.a.aim.ShotIntegrator;
import fnh.aim.grid.OccupancyGrid;
import app.movement.Contributor;
import app.movement.Candidate;
import app.movement.PlanStats;
import app.movement.Surfer;
import app.movement.Path;
import fnh.a.gunstats.BulletMath;
import fnh.a.tracking.BulletWave;
import fnh.a.tracking.Wave;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The {@code bulletGain} movement contributor: scores a candidate path by integrating each
    tracked enemy bullet against the own-wave features at the path's position, weighted by the
    bullet's flight time and power. */
public final class BulletGain implements Contributor {
    /** Default strength of the contributor. */
    public static final double weight = ExperimentSwitches.getDouble("move.bulletGainWeight", 0.47);
    /** Whether bullets are weighted by {@link PlanStats#survivalAt} instead of exp(-t/14). */
    public static final boolean survival = ExperimentSwitches.getBoolean("move.bulletGainSurvival", true);

    /**
     * Parallel lists of the incoming bullets and their flight times, kept in ascending order of
     * flight time, with equal times in insertion order.
     */
    private final List candidates = new ArrayList();
    private final List candidateWeights = new ArrayList();
    /**
     * Leaves per cell index for the current features; cellAt results index it, so they must fall
     * in 0..72.
     */
    private final OccupancyGrid[] leafCache = new OccupancyGrid[73];
    private double gainWeight = weight;
    private boolean active;
    private Wave ownWave;
    private Wave enemyWave;
    private FeatureBuilder pathSampler;
    private double lastPower;
    private int avgTicks;
    private Point enemyPosition;
    private double cosHeading, sinHeading;
    private double bulletPower;
    private double gainRadius;

    @Override public String name() {
        return "bulletGain";
    }

    @Override public boolean isExpensive() {
        return active;
    }

    public void setGainWeight(final double value) {
        gainWeight = value;
    }

    public void prepare(final long time, final List bullets, final Wave ownWave, final Wave enemyWave,
        final FeatureBuilder pathSampler, final double bulletPower, final double gainRadius) {
        candidates.clear();
        candidateWeights.clear();
        // Lists and active are reset first, so any early return leaves the contributor disabled
        // and value returning 0.
        active = false;
        if (gainWeight == 0.0 || enemyWave == null || ownWave == null || pathSampler == null || !pathSampler.isReady()) {
            return;
        }
        if (enemyWave.getEnergy() <= 0.0 || bullets.isEmpty()) {
            return;
        }
        for (final Object enemyBullet : bullets) {
            final BulletWave eb = (BulletWave) enemyBullet;
            // When ReflectGain.reflectEnabled is set, bullets found in BulletRegistry are skipped.
            if (ReflectGain.reflectEnabled && BulletRegistry.contains(eb.getBullet())) continue;
            final IncomingBullet candidate = IncomingBullet.create(eb, time, enemyWave);
            if (candidate == null) continue;
            // Flight time is the bullet's distance from the enemy wave's origin over its speed,
            // floored at 1.
            final double wt = Math.max(1.0, eb.positionAt(time).distanceTo(enemyWave.getOrigin()) / candidate.bulletSpeed);
            // Bullets whose decay is already below 0.05 are dropped; with the exponential decay
            // (survival off), that is any flight time above about 42, i.e. 14·ln 20.
            if (gainFor(wt) < 0.05) continue;
            // keep the candidates sorted by flight time
            int at = 0;
            // Using <= places a new entry after those with an equal flight time.
            while (at < candidateWeights.size() && ((Double) candidateWeights.get(at)).doubleValue() <= wt) {
                ++at;
            }
            candidates.add(at, candidate);
            candidateWeights.add(at, Double.valueOf(wt));
        }
        if (candidates.isEmpty()) {
            return;
        }
        double mean = 0.0;
        for (final Object wt : candidateWeights) {
            mean += ((Double) wt).doubleValue();
        }
        this.ownWave = ownWave;
        this.enemyWave = enemyWave;
        this.pathSampler = pathSampler;
        // The power of the bullet with the longest flight time, last in sorted order; value passes
        // it to the feature builder.
        lastPower = ((IncomingBullet) candidates.get(candidates.size() - 1)).power;
        // Example: flight times 10 and 20 average 15, and toTicks gives round(6.6) = 7.
        avgTicks = toTicks(mean / candidates.size());
        enemyPosition = enemyWave.getOrigin();
        final double bearing = enemyWave.getAbsoluteBearing();
        cosHeading = Math.cos(bearing);
        sinHeading = Math.sin(bearing);
        this.bulletPower = bulletPower;
        this.gainRadius = gainRadius;
        active = true;
    }

    private static double gainFor(final double wt) {
        // Survival mode turns the flight time into ticks first; the exponential halves every 14·ln
        // 2 ≈ 9.7 units.
        return survival ? PlanStats.survivalAt(toTicks(wt)) : Math.exp(-wt / 14.0);
    }

    private static int toTicks(final double d) {
        // Scales by 0.44 and rounds, but never below 1: a flight time of 1 gives round(0.44) = 0,
        // raised to 1.
        return (int) Math.max(1L, Math.round(d * 0.44));
    }

    @Override public double value(final Candidate candidate, final Surfer situation) {
        if (!active) {
            return 0.0;
        }
        final Path wave = candidate.getWave();
        final long base = enemyWave.getFireTime();
        double sum = 0.0;
        double[] features = null; // features at the current path index, refreshed when it changes
        int featureAt = -1;
        for (int i = 0; i < candidates.size(); ++i) {
            final IncomingBullet bullet = (IncomingBullet) candidates.get(i);
            // The index is the mean flight time in ticks, capped at the plan's last position, so
            // it is the same for every bullet within one call.
            final int at = Math.min(avgTicks, wave.count() - 1);
            if (at < 1) continue; // the plan has no future to evaluate
            // Features are rebuilt only when the index changes, and the leaf cache is cleared with
            // them because its entries depend on the features.
            if (at != featureAt) {
                // waveAt also reads position at − 1, which the at ≥ 1 check guarantees.
                features = pathSampler.features(BulletGainShadow.waveAt(ownWave.getName(), wave, at), enemyWave, lastPower);
                featureAt = at;
                Arrays.fill(leafCache, null);
            }
            final double[] f = features;
            final double hit = ShotIntegrator.integrate(
                bullet.origin,
                bullet.bearing,
                bullet.bulletSpeed,
                bullet.firstTick,
                bullet.lastTick,
                tick -> {
                    final int p = bullet.cellAt(tick, base);
                    if (leafCache[p] == null) leafCache[p] = pathSampler.queryLeaf(f, p);
                    return leafCache[p];
                },
                tick -> bullet.cellAt(tick, base),
                enemyPosition,
                cosHeading,
                sinHeading,
                bulletPower,
                gainRadius,
                null);
            // Each bullet adds its flight-time decay, times its hit estimate capped at 1, times
            // the bullet value of its power.
            sum += gainFor(((Double) candidateWeights.get(i)).doubleValue()) * Math.min(1.0, hit) * BulletMath.bulletValue(bullet.power);
        }
        return gainWeight * sum;
    }
}
