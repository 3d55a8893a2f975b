/*
 * Builds, for each enemy wave fired at zero gun heat, one ghost candidate whose origin and
 * angular blur estimate where the shot came from and how uncertain that spot is. The origin is the
 * wave origin moved along its heading by the elapsed time. When an attached gun model has a ready
 * leaf with enough samples, the origin is instead the gun's mean position, and the blur is the
 * gun's spread perpendicular to the line of fire. Otherwise the blur is an RMS tracker's sigma,
 * with one tracker per wave name kept in a static cache shared across rounds. Per-round counters
 * are reset by flushStats, while static battle-wide counters feed logSummary.
 */
package fnh.a.e.aim;

import app.geometry.Angles;
import app.geometry.Point;
import fnh.a.aim.FeatureBuilder;
import fnh.aim.grid.OccupancyGrid;
import app.movement.Battlefield;
import app.movement.RobotState;
import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.tracking.Bullet2;
import fnh.a.tracking.Wave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Builds ghost (phantom) candidates from waves. The ghost origin is the wave origin extrapolated
 * linearly, or the gun model's predicted position when a gun model is attached and has enough data;
 * its blur comes from the gun model's spread or, as a fallback, from the per-name RMS tracker.
 * Keeps per-round and per-battle statistics on the ghosts.
 */
public final class GhostWaveTracker {
    /** Phantom mode setting; "off" disables ghost waves. */
    static final String PHANTOMS_MODE = ExperimentSwitches.getString("move.phantoms", "cool");
    /** Whether ghost waves are built at all. */
    public static final boolean ENABLED = !PHANTOMS_MODE.equals("off");

    /** RMS tracker per wave name, kept across rounds. */
    private static final Map<String, RmsTracker> trackerCache = new HashMap<>();

    /** Battle-wide counters, reported by {@link #logSummary()}. */
    private static long wavesLogged, samplesLogged, gunBuilds, gunFallbacks, gunNanos;
    /**
     * These statics are shared by every instance and are never reset here, so they accumulate over
     * the whole battle.
     */
    private static double totalOriginShift, totalSigma, totalBlurWidth;
    private static long sharpGhosts;

    private final Logger logger = Logger.getInstance();
    private final ShotContext waveHistory;
    private final Battlefield field;
    /**
     * Cleared at the start of every updateGhosts, so the read-only view always shows only the latest
     * call's ghost, if there is one.
     */
    private final List<Candidate> pendingWaves = new ArrayList<Candidate>(1);
    private final List<Candidate> pendingWavesView = Collections.unmodifiableList(pendingWaves);
    private final RobotState scratchState = new RobotState();
    private final double[] moments = new double[5];

    private String lastTrackerName;
    private RmsTracker tracker;

    /* Gun model and its wave: when attached and ready, the ghost origin and sigma come from it. */
    private FeatureBuilder gunModel;
    private Wave gunWave;

    /* Per-round statistics, reported and reset by flushStats. */
    private long tickCount, presentTicks, ghostCount;
    private double sigmaSum, blurSum;

    public GhostWaveTracker(ShotContext waveHistory, Battlefield field) {
        this.waveHistory = waveHistory;
        this.field = field;
    }

    /** Attaches the gun model and the wave it is queried with. */
    public void setGunModel(FeatureBuilder model, Wave wave) {
        gunModel = model;
        gunWave = wave;
    }

    /** The ghost candidates created by the last updateGhosts call, as a read-only view. */
    public List<Candidate> getPendingWaves() {
        return pendingWavesView;
    }

    /**
     * At most one ghost is produced per call.
     */
    public void updateGhosts(RobotState enemyState, Wave wave) {
        pendingWaves.clear();
        if (!ENABLED)
            return;
        // Counted before the null-wave check, so the round's presence percentage is taken over
        // every enabled tick, including ticks without a wave.
        tickCount ++;
        if (wave == null)
            return;
        /* Switch to the cached tracker for this wave's name when the name changes. */
        if (!wave.getName().equals(lastTrackerName)) {
            // Changing name reuses the cached tracker, so a name's history survives both name
            // changes and rounds.
            lastTrackerName = wave.getName();
            tracker = trackerCache.computeIfAbsent(lastTrackerName,
                k -> new RmsTracker(field.getWidth(), field.getHeight(), 18.0));
        }
        // The tracker learns the wave's origin, heading and velocity only on the tick the wave was
        // fired.
        if (wave.getFireTime() == enemyState.time)
            tracker.record(wave.getFireTime(), wave.getOrigin().getX(), wave.getOrigin().getY(),
                wave.getHeading(), wave.getVelocity());
        /* Only waves at zero gun heat with an energy of at least 0.1 get a ghost. */
        boolean eligible = wave.getGunHeat() <= 1e-9 && wave.getEnergy() >= 0.1;
        if (!eligible)
            return;
        // The rate is capped at 3.0 and defaults to 2.0 when not positive; for example, 4.5
        // becomes 3.0 and 0 becomes 2.0.
        double power = wave.getLastFirePower() > 0.0 ? Math.min(3.0, wave.getLastFirePower()) : 2.0;
        pendingWaves.add(buildGhostWave(enemyState, wave, power));
        wavesLogged ++;
        presentTicks ++;
    }

    /** Logs the round's ghost statistics (when enabled) and resets them. */
    public void flushStats() {
        if (ENABLED && Logger.enabled)
            logger.debug(String.format(Locale.ROOT,
                "Ghost wave round: present on %.1f%% of %d ticks, mean sigma %.1f px, mean blur width %.2f bins (sd)",
                tickCount == 0 ? 0.0 : 100.0 * presentTicks / tickCount, tickCount,
                ghostCount == 0 ? 0.0 : sigmaSum / ghostCount,
                ghostCount == 0 ? 0.0 : blurSum / ghostCount));
        ghostCount = presentTicks = tickCount = 0;
        sigmaSum = blurSum = 0.0;
    }

    /**
     * Builds the ghost candidate for a wave: the origin is clamped to the field, and the angular
     * blur is the positional sigma seen from the tracked state, in units of the escape angle.
     */
    private Candidate buildGhostWave(RobotState enemyState, Wave wave, double power) {
        // The state one tick before the current time comes from the history, falling back to the
        // current state when the history has no entry for it.
        long fireTime = enemyState.time;
        RobotState fs = enemyState, img = waveHistory.stateAt(fireTime - 1);
        if (img == null)
            img = fs;
        // Age is at least 1, so even a wave fired this tick is moved one step. Example: origin
        // (100, 100), heading 0, velocity 8, age 3 gives (100, 124), then clamped to 18 px inside
        // each wall.
        long interceptAge = Math.max(1, fireTime - wave.getFireTime());
        double originHeading = wave.getHeading();
        double enemyVelocity = wave.getVelocity();
        double fallbackMargin = 18;
        /* Linear extrapolation of the wave origin, kept inside the field. */
        double originX = Math.max(fallbackMargin,
            Math.min(field.getWidth() - fallbackMargin, wave.getOrigin().getX() + interceptAge * enemyVelocity * Math.sin(originHeading)));
        double originY = Math.max(fallbackMargin,
            Math.min(field.getHeight() - fallbackMargin, wave.getOrigin().getY() + interceptAge * enemyVelocity * Math.cos(originHeading)));
        double originSigma = -1;
        // If any of the gun model, its readiness or its wave is missing, this whole block is
        // skipped and the linear origin and tracker sigma are used.
        if (gunModel != null && gunModel.isReady() && gunWave != null) {
            long gunStart = System.nanoTime();
            double gunPower = gunWave.getLastFirePower() > 0.0 ? gunWave.getLastFirePower() : 2.0;
            double[] xs = gunModel.features(gunWave, wave, gunPower);
            // Age passed to the leaf query is capped at 72.
            OccupancyGrid leaf = gunModel.queryLeaf(xs, (int) Math.min(72, interceptAge));
            // A leaf with fewer than 8 samples, or whose moments cannot be computed, counts as a
            // fallback.
            if (leaf != null && leaf.getSampleCount() >= 8 && leaf.computeMoments(moments)) {
                double angle = wave.getAbsoluteBearing();
                double cosA = Math.cos(angle), sinA = Math.sin(angle);
                /* Gun's mean position, rotated from the bearing frame to field coordinates. */
                double gunX = wave.getOrigin().getX() + moments[0] * cosA + moments[1] * sinA;
                double gunY = wave.getOrigin().getY() - moments[0] * sinA + moments[1] * cosA;
                double linearX = originX, linearY = originY;
                originX = Math.max(fallbackMargin, Math.min(field.getWidth() - fallbackMargin, gunX));
                originY = Math.max(fallbackMargin, Math.min(field.getHeight() - fallbackMargin, gunY));
                /* Standard deviation of the gun's position perpendicular to the line from the
                 * origin to the tracked state, taken from the covariance in moments[2..4]. */
                double lineOfFire = Math.atan2(fs.x - originX, fs.y - originY);
                double perpX = Math.cos(lineOfFire);
                double perpY = -Math.sin(lineOfFire);
                double along = perpX * cosA - perpY * sinA;
                double across = perpX * sinA + perpY * cosA;
                // This is the variance along the perpendicular direction, vᵀΣv with v = (along,
                // across). It is clamped at 0 so that a slightly negative value from rounding
                // cannot reach sqrt.
                originSigma = Math.sqrt(Math.max(0.0,
                    along * along * moments[2] + 2.0 * along * across * moments[3] + across * across * moments[4]));
                gunBuilds ++;
                totalOriginShift += Math.hypot(originX - linearX, originY - linearY);
            } else
                gunFallbacks ++;
            gunNanos += System.nanoTime() - gunStart;
        }
        Bullet2 ghost = new Bullet2(wave.getName(), new Point(originX, originY), power, fireTime);
        // A gun-derived sigma, including 0, takes precedence, and the tracker's sigma is used only
        // when no gun sigma was set.
        double sigmaValue = originSigma >= 0 ? originSigma : tracker.sigmaAt((int) interceptAge);
        /* Angular sigma (distance floored at 18 px) in units of the escape angle. */
        double hitSigma = Math.atan(sigmaValue
            / Math.max(18.0, Math.hypot(fs.x - originX, fs.y - originY))) / Angles.chordAngle(ghost.speed());
        // Blur is measured in bins. Example: sigma 36 px at 400 px gives atan(0.09) ≈ 0.0898 rad;
        // with a 0.45 rad escape angle that is about 0.2 escape angles, which is then divided by
        // the bin width.
        double movementBlur = hitSigma / Distribution.binWidth;
        samplesLogged ++;
        ghostCount ++;
        sigmaSum += sigmaValue;
        blurSum += movementBlur;
        totalSigma += sigmaValue;
        totalBlurWidth += movementBlur;
        // A ghost counts as sharp when its angular sigma is under half a bin.
        if (hitSigma < 0.5 * Distribution.binWidth)
            sharpGhosts ++;
        return waveHistory.createCandidate(ghost, fs, img, hitSigma);
    }

    /** Logs the battle-wide gun-model and ghost statistics. */
    public void logSummary() {
        if (!ENABLED)
            return;
        // The mean time is spread over all gun attempts, builds and fallbacks alike, and the
        // origin shift is averaged over successful builds only.
        if (Logger.enabled)
            logger.debug(String.format(Locale.ROOT,
                "Ghost wave gun model: %d builds from the gun (%.1f us each incl. query), %d fell back to the RMS tracker, mean origin shift vs linear extrapolation %.1f px",
                gunBuilds, gunBuilds + gunFallbacks == 0 ? 0.0 : gunNanos / 1000.0 / (gunBuilds + gunFallbacks),
                gunFallbacks, gunBuilds == 0 ? 0.0 : totalOriginShift / gunBuilds));
        if (Logger.enabled)
            logger.debug(String.format(Locale.ROOT,
                "Ghost wave: on %d of this battle's ticks so far, mean sigma %.1f px, mean blur width %.2f bins (sd), %.0f%% of ghosts sharp (< half a bin)",
                wavesLogged,
                samplesLogged == 0 ? 0.0 : totalSigma / samplesLogged,
                samplesLogged == 0 ? 0.0 : totalBlurWidth / samplesLogged,
                samplesLogged == 0 ? 0.0 : 100.0 * sharpGhosts / samplesLogged));
    }
}
