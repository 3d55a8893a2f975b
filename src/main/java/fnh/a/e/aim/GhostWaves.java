package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import app.geometry.AngleMath;
import app.geometry.Point;
import fnh.mega.gun.VisitGun;
import fnh.mega.gun.tree.query.Handle;
import app.movement.BattleField;
import app.movement.MoveState;
import fnh.mega.tracking.BotSnapshot;
import fnh.a.tracking.Bullet2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Builds ghost waves: on each tick the enemy could have fired, a virtual wave
 * from an estimated origin, with an angular blur derived from how uncertain
 * that origin is. The origin comes from the gun model's moments when it has
 * enough data, otherwise from linear extrapolation with the shift tracker's
 * RMS error as the uncertainty.
 */
public final class GhostWaves {
    static final String phantomMode = ExperimentSwitches.getString("move.phantoms", "cool");
    public static final boolean enabled = !phantomMode.equals("off");

    // Shift trackers, kept across rounds and keyed by enemy name.
    private static final Map trackers = new HashMap();
    private static long waveCount;
    private static long totalWaves;
    private static long gunBuilds;
    private static long gunFallbacks;
    private static long gunNanos;
    private static double originShiftSum;
    private static double sigmaSum;
    private static double blurSum;
    private static long sharpCount;

    private final Logger logger = Logger.getInstance();
    private final SharedStats waveSource;
    private final BattleField field;

    /**
     * Holds at most one wave, replaced every tick. Callers see it through the read-only wavesView.
     */
    private final List waves = new ArrayList<>(1);
    private final List wavesView = Collections.unmodifiableList(waves);
    private final MoveState snapshot = new MoveState();
    /**
     * Filled by computeMoments. Indices 0 and 1 are the mean offset, and 2, 3, 4 are the variance
     * terms combined in createWave.
     */
    private final double[] offsets = new double[5];
    private String trackerKey;
    private ShiftTracker tracker;
    private VisitGun gun;
    private BotSnapshot gunWave;
    private long ticksSeen;
    private long waveTicks;
    private long sampleCount;
    private double sigmaTotal;
    private double blurTotal;

    public GhostWaves(SharedStats shared, BattleField field) {
        this.waveSource = shared;
        this.field = field;
    }

    /** Sets the gun model used to estimate ghost origins, and the snapshot it reads features with. */
    public void setGun(VisitGun gun, BotSnapshot gunWave) {
        this.gun = gun;
        this.gunWave = gunWave;
    }

    public List getWaves() {
        return wavesView;
    }

    /** Call once per tick with the current state and the latest enemy snapshot. */
    public void onTick(MoveState state, BotSnapshot gunWaveParam) {
        // The wave is cleared first, so getWaves() is empty when the feature is off or no snapshot
        // arrives.
        waves.clear();
        if (!enabled)
            return;
        // Ticks without a snapshot still count toward the presence percentage.
        ticksSeen++;
        if (gunWaveParam == null)
            return;

        // The tracker is looked up only when the enemy name changes. The initial null key always
        // triggers the lookup.
        if (!gunWaveParam.getBotName().equals(trackerKey)) {
            trackerKey = gunWaveParam.getBotName();
            tracker = (ShiftTracker) trackers.computeIfAbsent(trackerKey,
                    new Function() {
                        public Object apply(Object key) {
                            return new ShiftTracker(field.getWidth(), field.getHeight(), 18.0);
                        }
                    });
        }
        // Only observations from this very tick feed the tracker.
        if (gunWaveParam.getFireTime() == state.time)
            tracker.record(gunWaveParam.getFireTime(), gunWaveParam.getOriginPosition().getX(),
                    gunWaveParam.getOriginPosition().getY(), gunWaveParam.getHeading(), gunWaveParam.getVelocity());

        // A ghost is only released on ticks that pass this gate.
        boolean alive = gunWaveParam.getMinDistance() <= 1e-9 && gunWaveParam.getMaxDistance() >= 0.1;
        if (!alive)
            return;
        // The speed is capped at 3 and defaults to 2 when it is not positive.
        double power = gunWaveParam.getSpeed() > 0 ? Math.min(3, gunWaveParam.getSpeed()) : 2;
        waves.add(createWave(state, gunWaveParam, power));
        waveCount++;
        waveTicks++;
    }

    /** Logs this round's ghost wave statistics, then resets them. */
    public void logSummary() {
        if (enabled)
            logger.debug(String.format(Locale.ROOT,
                    "Ghost wave round: present on %.1f%% of %d ticks, mean sigma %.1f px, " +
                            "mean blur width %.2f bins (sd)",
                    ticksSeen == 0 ? 0 : 100.0 * waveTicks / ticksSeen, ticksSeen,
                    sampleCount == 0 ? 0 : sigmaTotal / sampleCount,
                    sampleCount == 0 ? 0 : blurTotal / sampleCount));
        // Only per-round counters reset. The static battle totals keep accumulating for
        // logTotals().
        sampleCount = 0;
        waveTicks = 0;
        ticksSeen = 0;
        blurTotal = 0;
        sigmaTotal = 0;
    }

    /**
     * Builds one ghost wave. Its origin is the enemy's last observed position
     * extrapolated linearly to now, or the gun model's estimate when available;
     * its blur is the origin's uncertainty seen as an angle from our position.
     */
    private Wave createWave(MoveState state, BotSnapshot gunWaveParam, double power) {
        long now = state.time;
        MoveState mover = state;
        // The shooting state is the previous tick's, falling back to the current state when none
        // is stored.
        MoveState shooting = waveSource.stateAt(now - 1);
        if (shooting == null)
            shooting = mover;
        // The age is at least 1, so extrapolation moves one tick and rmsError() always gets a lag
        // of 1 or more.
        long age = Math.max(1, now - gunWaveParam.getFireTime());
        double direction = gunWaveParam.getHeading();
        double speed = gunWaveParam.getVelocity();
        double edge = 18;
        // Origins are kept 18 px from the walls, the same margin the shift trackers use.
        double hypX = Math.max(edge, Math.min(field.getWidth() - edge,
                gunWaveParam.getOriginPosition().getX() + age * speed * Math.sin(direction)));
        double hypY = Math.max(edge, Math.min(field.getHeight() - edge,
                gunWaveParam.getOriginPosition().getY() + age * speed * Math.cos(direction)));
        double gunSigma = -1;
        if (gun != null && gun.isReady() && gunWave != null) {
            long rules = System.nanoTime();
            double readPower = gunWave.getSpeed() > 0 ? gunWave.getSpeed() : 2;
            double[] read = gun.features(gunWave, gunWaveParam, readPower);
            Handle venue = gun.queryTreeSample(read,
                    (int) Math.min(72, age));
            // With fewer than 8 visits or failed moments, the linear origin and the tracker's
            // error are used instead.
            if (venue != null && venue.getVisits() >= 8 && venue.computeMoments(offsets)) {
                // The moments are local to the firing heading: rotate the mean
                // into field coordinates.
                double heading = gunWaveParam.firingHeading();
                double cos = Math.cos(heading), sin = Math.sin(heading);
                double linearX = hypX, linearY = hypY;
                // This rotates the local mean into field coordinates. For example, at heading 0
                // the offsets add directly: x + offsets[0], y + offsets[1].
                hypX = gunWaveParam.getOriginPosition().getX() + offsets[0] * cos + offsets[1] * sin;
                hypY = gunWaveParam.getOriginPosition().getY() - offsets[0] * sin + offsets[1] * cos;
                hypX = Math.max(edge, Math.min(field.getWidth() - edge, hypX));
                hypY = Math.max(edge, Math.min(field.getHeight() - edge, hypY));
                // Standard deviation of the origin across our line of sight:
                // that direction expressed in the moments' local frame.
                double bearing = Math.atan2(mover.x - hypX, mover.y - hypY);
                double bearingCos = Math.cos(bearing), bearingSin = -Math.sin(bearing);
                double lateralX = bearingCos * cos - bearingSin * sin,
                        lateralY = bearingCos * sin + bearingSin * cos;
                // This is the variance along a unit direction u, computed as u·Σ·u from the three
                // variance terms.
                double vLocal = lateralX * lateralX * offsets[2] + 2 * lateralX * lateralY * offsets[3]
                        + lateralY * lateralY * offsets[4];
                // Clamped at 0 so rounding cannot feed a negative value to sqrt.
                gunSigma = Math.sqrt(Math.max(0, vLocal));
                gunBuilds++;
                // The shift is measured after both origins are clamped to the field.
                originShiftSum += Math.hypot(hypX - linearX, hypY - linearY);
            } else {
                gunFallbacks++;
            }
            // The timing covers fallback queries as well as builds.
            gunNanos += System.nanoTime() - rules;
        }
        Bullet2 ghost = new Bullet2(gunWaveParam.getBotName(),
                new Point(hypX, hypY), power, now);
        // Without the gun model, the tracker's RMS error at this age stands in
        // for the origin's uncertainty.
        double sigma = gunSigma >= 0 ? gunSigma : tracker.rmsError((int) age);
        // The distance is floored at 18 px so a nearby origin cannot blow up the angle.
        double position = Math.max(18, Math.hypot(mover.x - hypX, mover.y - hypY));
        // This is the angular spread of the origin. For example, sigma 20 px at 400 px gives
        // atan(0.05), about 0.05 rad, before dividing by the bullet-speed term.
        double tolerance = Math.atan(sigma / position)
                / AngleMath.asinOfRatio(ghost.speed());
        totalWaves++;
        sampleCount++;
        sigmaTotal += sigma;
        blurTotal += tolerance / Bins.binWidth;
        sigmaSum += sigma;
        blurSum += tolerance / Bins.binWidth;
        if (tolerance < 0.5 * Bins.binWidth)
            sharpCount++;
        return waveSource.createGhost(ghost, mover, shooting, tolerance);
    }

    /** Logs the battle-wide ghost wave and gun model statistics. */
    public void logTotals() {
        if (!enabled)
            return;
        logger.debug(String.format(Locale.ROOT,
                "Ghost wave gun model: %d builds from the gun (%.1f us each incl. query), %d fell back to the RMS tracker, " +
                        "mean origin shift vs linear extrapolation %.1f px",
                gunBuilds, (gunBuilds + gunFallbacks) == 0 ? 0 : (gunNanos / 1000.0) / (gunBuilds + gunFallbacks),
                gunFallbacks, gunBuilds == 0 ? 0 : originShiftSum / gunBuilds));
        logger.debug(String.format(Locale.ROOT,
                "Ghost wave: on %d of this battle's ticks so far, mean sigma %.1f px, mean blur width %.2f bins (sd), " +
                        "%.0f%% of ghosts sharp (< half a bin)",
                waveCount, totalWaves == 0 ? 0 : sigmaSum / totalWaves,
                totalWaves == 0 ? 0 : blurSum / totalWaves,
                totalWaves == 0 ? 0 : 100.0 * sharpCount / totalWaves));
    }
}
