package fnh.a.aim;

import aim.gun.AimSolution;
import aim.gun.AimSolver;
import fnh.gun.stats.GunStats;
import app.movement.RobotState;
import app.movement.Battlefield;
import app.movement.Path;
import app.gun.virtual.GunType;
import gun.virtual.VirtualGunManager;
import app.geometry.MathUtil;
import app.geometry.Point;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import fnh.core.robot.BaseRobot;
import fnh.core.robot.TurnBudget;
import fnh.target.point.feature.Feature;
import fnh.aim.grid.OccupancyGrid;
import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;
import recency.shadow.RecencyScorer;
import recency.shadow.RecencyShadow;
import recency.shadow.WaveBinAccumulator;
import recency.shadow.ProfileBuilder;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Locale;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * The gun: each turn it selects the target wave, lets the learned model and
 * the recency shadow update, then either plans a full aim or, when the turn
 * budget cannot afford it and the gun is still hot, keeps the last aim offset
 * and only prefetches the model's grids. The virtual-gun set picks which gun's
 * angle is actually used.
 */
public class GunController {

    private BaseRobot tank;
    private Targeting radar;

    /** the learned model the aims are read from */
    private final AimPredictor shotSelector = new AimPredictor();
    private final Feature[] segments = shotSelector.dims;
    /** the model's feature builder, handed to the recency shadow */
    private final FeatureBuilder policy = shotSelector.getFeatures();

    private double flightTime = 0;
    private double bulletPower = 0;

    private final AimSolver solver = new AimSolver();
    private AimSolution currentAim = null;
    private double hitProbability = 0.0;
    private int shotCount = 0;
    private double predictedHits = 0.0;

    // hits against opponents from earlier binds of this gun
    private int priorShots = 0;
    /** how often an aim was planned, and how often it found no data */
    private int aimCount = 0;
    private int aimsWithoutData = 0;
    private long lastPlanNanos;

    /** the position the caller passed as the aim origin, if any */
    private Point aimOrigin;
    /** the primary enemy's position advanced one turn along its heading */
    private Point extrapolatedPoint;
    private double originErrorSum, extrapolationErrorSum;
    private int errorSamples;
    private long lastPlanDuration, previousPlanDuration;

    /** virtual bullets scored by the recency memory and never fired */
    private RecencyShadow virtualBullets;
    /** incremented on every bind */
    private int generation;
    /** how often each recency scorer slot built a blend */
    private final long[] recencyCounts = new long[RecencyScorer.slotCount];
    private long buildNanosSum, maxBuildNanos, buildCount, memberSum;

    /** the wave the last aim was made against */
    private Wave currentWave;

    private long lastFireTime = -1;
    /** recency builds skipped because the turn budget refused them */
    private long skippedAims;
    /** the duration of the most recent full aim plan */
    private long lastComputeNanos;
    /** the last full aim's offset from the direct bearing, reused on shed turns */
    private double aimOffset;
    /** turns on which the full aim was shed */
    private long shedCount;

    /** aim.dtOffset shifts every time horizon queried from the model; read once at load */
    private static final int DT_OFFSET = ExperimentSwitches.getInt("aim.dtOffset", 0);

    /** aim.gun forces one gun: "rule" (the default) or any single gun name; read once at load */
    private static final GunType FORCED_GUN = GunType.fromName(ExperimentSwitches.getString("aim.gun", "rule"));

    private final VirtualGunManager virtualGuns = new VirtualGunManager();
    private final ExtentCalculator refiner = new ExtentCalculator();
    private final RobotState recorder = new RobotState();
    /** the battle field, built lazily from the tracker's field size */
    private Battlefield kernel;
    /** fire time of the last wave handed to the virtual guns */
    private long lastWaveId = -1;

    /** the gun whose angle was used last */
    private GunType chosenGun;

    /** the gun heading commanded this turn, drawn in yellow */
    private double gunHeadingTarget = Double.NaN;

    /** the random draw used to pick an angle; renewed after every shot */
    private double randomSample = Math.random();

    /** the movement's planned path for this turn, handed over before each aim */
    private Path plannedPath;

    /**
     * Binding to a new tracker first adds the old tracker's hit count to priorShots, so
     * totalShotCount spans every bind. The first bind adds nothing because radar is still null.
     */
    public void bind(BaseRobot tank, Targeting radar) {
        if (this.radar != null) priorShots += this.radar.getHitCount();
        this.tank = tank;
        this.radar = radar;
        // The shadow is created once, sized to the model's feature count, and kept across binds.
        // Each bind only advances its round, starting at 1.
        if (virtualBullets == null) virtualBullets = new RecencyShadow(segments.length);
        virtualBullets.setRound(++generation);
        // Clearing the wave keeps onBulletFired from filing a shot against a wave of the previous
        // tracker. Resetting lastWaveId lets the first wave of this bind reach the virtual guns.
        currentWave = null;
        virtualGuns.reset();
        lastWaveId = -1;
        shotSelector.rebuild(this.radar);
    }

    public FeatureBuilder getPolicy() { return policy; }

    /**
     * Needs a bound tracker.
     */
    private int totalShotCount() { return priorShots + radar.getHitCount(); }

    /** Records a fired bullet and logs the gun's calibration every 25 shots. */
    public void onBulletFired(Bullet bullet) {
        // how far the aim origin and the extrapolated enemy point lie from where the tank now is
        if (currentAim != null && extrapolatedPoint != null) {
            Point bodyNow = tank.getPosition();
            originErrorSum += currentAim.origin.distanceTo(bodyNow);
            extrapolationErrorSum += extrapolatedPoint.distanceTo(bodyNow);
            errorSamples++;
        }
        // A shot enters the shadow only when the model has a best fit and an aim wave exists. A
        // null bullet still counts toward shotCount and still renews the draw.
        if (bullet != null && shotSelector.hasEstimate() && currentWave != null) {
            virtualBullets.addFiredShot(bullet, shotSelector.pointAt(bullet.getPower()), currentWave, tank.getPosition(), tank.getTime());
        }
        if (bullet != null) GunStats.addShot(bullet, hitProbability, bullet.getPower(), tank.getPosition().distanceTo(radar.getTarget().getOrigin()));
        shotCount++;
        // chosenGun is null after a wave without reach, so such a shot credits no gun.
        if (chosenGun != null) virtualGuns.trackFiredBullet(bullet, tank.getTime(), chosenGun);
        // The draw changes only here. Between shots every turn reuses it, so unchanged weights
        // keep giving the same sampled index.
        resampleRandom();
        // Capped so that a weight above 1 adds at most one predicted hit.
        predictedHits += Math.min(1.0, hitProbability);
        if (shotCount % 25 == 0) {
            // With no error samples yet the averages read 0 rather than dividing by zero.
            final double originErr = errorSamples == 0 ? 0 : originErrorSum / errorSamples;
            final double extrapErr = errorSamples == 0 ? 0 : extrapolationErrorSum / errorSamples;
            Logger.getInstance().debug(String.format(
                "Gun calibration: %d shots, predicted %.1f hits, actual %d (aims without data: %d of %d); aim origin off by %.3f px (extrapolation: %.3f px)",
                shotCount, predictedHits, totalShotCount(), aimsWithoutData, aimCount, originErr, extrapErr));
            if (RecencyScorer.enabled) {
                Logger.getInstance().debug("Gun " + recencyReport());
            }
        }
    }

    public void setLastFireTime(long time) {
        lastFireTime = time;
    }

    public void setSnapshots(Path plannedPath) {
        this.plannedPath = plannedPath;
    }

    /**
     * Per-turn aim: updates the shadow, the virtual guns and the model from the
     * selected wave, then either plans the full aim or, when it must be shed,
     * keeps the last offset and prefetches the grids. Turns the gun toward the
     * chosen heading.
     */
    public void aim(double firePower, Point originPosition) {
        this.aimOrigin = originPosition;
        // The previous plan's duration is kept because buildRecencyBlend uses it as this turn's
        // plan-cost estimate. Both timers are zeroed so an early return reports 0.
        previousPlanDuration = lastPlanDuration;
        lastPlanDuration = 0; lastPlanNanos = 0;
        long t0 = System.nanoTime();
        Wave bestWave = radar.getTarget();
        // With no wave nothing is updated and the gun is not turned.
        if (bestWave == null) return;

        Wave wave = radar.getTarget();
        virtualBullets.advance(wave);
        // Waves are told apart by fire time, so each wave reaches the virtual guns once.
        if (wave.getFireTime() != lastWaveId) {
            virtualGuns.recordScan(wave);
            lastWaveId = wave.getFireTime();
        }
        currentWave = wave;
        // Learning runs every turn before the shed decision, so shed turns still update the model.
        shotSelector.addSample(radar, radar.getCurrentEnemy(), wave);
        if (shotSelector.hasEstimate()) {
            // For example, a distance of 440 at power 2 (14 px/turn) gives about 31.4 turns.
            // Only paint reads this.
            flightTime = shotSelector.getLastDistance() / Rules.getBulletSpeed(firePower);
            bulletPower = firePower;
        }
        long t1 = System.nanoTime();
        // Covers wave selection and learning only, not the aim.
        lastPlanNanos = t1 - t0;

        double offset;
        if (shouldShedAim(t1)) {
            // Shed turn: the direct bearing from the tank plus the last full aim's offset.
            offset = MathUtil.bearing(tank.getPosition(), bestWave.getOrigin()) + aimOffset;
            precomputeSegments(bestWave, firePower);
            shedCount++;
        } else {
            offset = planAim(bestWave, firePower);
            // The offset is kept relative to the direct bearing from the aim origin and normalized
            // to [-π, π), so it can be reapplied after both sides move.
            aimOffset = Utils.normalRelativeAngle(offset - MathUtil.bearing(currentAim.origin, bestWave.getOrigin()));
            lastComputeNanos = System.nanoTime() - t1;
        }
        gunHeadingTarget = offset;
        // The relative turn takes the short way round and is clamped to the per-turn gun turn
        // rate.
        tank.setTurnGunRightRadians(MathUtil.clamp(Utils.normalRelativeAngle(offset - tank.getGunHeadingRadians()), -Targeting.gunTurnRate, Targeting.gunTurnRate));
        lastPlanDuration = System.nanoTime() - t1;
    }

    /** True when the full aim should be skipped this turn: only once the turn
     * budget has recovered and an aim exists, never when the gun is within
     * three cooling turns of firing, and otherwise when the last plan's cost
     * no longer fits the budget. */
    private boolean shouldShedAim(long t1) {
        TurnBudget turns = TurnBudget.getInstance();
        // Shedding is considered only with a recovered budget, an existing aim and a model fit. So
        // the first aim of a bind is always planned in full.
        if (turns.isBackedOff() && this.currentAim != null && this.shotSelector.hasEstimate()) {
            // At or below three turns of cooling, for example heat 0.3 at a 0.1 rate, the shot is
            // close and needs a full plan. The 1e-9 absorbs rounding in the heat.
            if (tank.getGunHeat() <= 3.0 * tank.getGunCoolingRate() + 1e-9)
                return false;
            // Shed when the last full plan's cost no longer fits the time left in the budget.
            return !turns.canRunSince(lastFireTime, t1, lastComputeNanos);
        }
        return false;
    }

    /** Queries the model once for every distinct clamped horizon up to the
     *  bullet's flight time, so the grids are ready for a later plan. */
    private void precomputeSegments(Wave wave, double firePower) {
        // Clamped so that a wave stamped later than now gives 0 elapsed ticks, not a negative
        // count.
        long elapsedTicks = Math.max(0, tank.getTime() - wave.getFireTime());
        double[] firingUnit = shotSelector.pointAt(firePower);
        double flight = tank.getPosition().distanceTo(wave.getOrigin()) / Rules.getBulletSpeed(firePower);
        // For example, 300 px at power 2 (14 px/turn) is 21.4 turns, so counts 0 through 23 are
        // covered.
        int maxCount = (int) Math.ceil(flight) + 1;
        int prefetchedCount = -1;
        for (int count = 0; count <= maxCount; count++) {
            // Uses the same clamp to [1, 72] as solverShift in planAim, so the prefetched horizons
            // are the ones a plan asks for.
            int absoluteTime = (int) Math.max(1, Math.min(72, (long) count + elapsedTicks + DT_OFFSET));
            // The clamp never decreases as count grows, so repeated horizons are always adjacent
            // and this one-value check skips every repeat.
            if (absoluteTime != prefetchedCount) {
                shotSelector.leafFor(firingUnit, absoluteTime);
                prefetchedCount = absoluteTime;
            }
        }
    }

    public void onBulletHit(Bullet bullet) {
        if (virtualBullets != null) virtualBullets.markHit(bullet);
        virtualGuns.onBulletHitEnemy(bullet);
    }

    public void onBulletMissed(Bullet bullet) {
        if (virtualBullets != null) virtualBullets.markMiss(bullet);
        virtualGuns.onBulletHitEnemy(bullet);
        virtualGuns.onBulletIntercepted(bullet);
    }

    /** Lets the recency shadow grade its virtual bullets once the feature builder is ready. */
    public void pump(long time) {
        if (virtualBullets != null && policy.isReady()) {
            virtualBullets.evaluatePending(time, policy::queryLeaf);
        }
    }

    public long getLiveBulletCount() {
        return virtualBullets == null ? 0L : virtualBullets.getEvalNanos();
    }

    public void onBattleEnded() {
        if (virtualBullets != null) virtualBullets.reset();
        virtualGuns.logStatistics();
        if (shedCount > 0) {
            Logger.getInstance().debug("Aims shed under skip pressure this battle: " + shedCount);
        }
    }

    public double getHitProbability() { return hitProbability; }

    /** nanoseconds spent this turn before the aim itself (wave selection and learning) */
    public long getLastPlanNanos() { return lastPlanNanos; }

    /** nanoseconds spent on this turn's aim or prefetch */
    public long getLastAimDuration() { return lastPlanDuration; }

    /** Plans the full aim: solves the angle fan against the wave and, when the
     *  wave has reach, clips it, arms the virtual guns and takes the chosen
     *  gun's angle. */
    private double planAim(Wave wave, double firePower) {
        final Wave focus = radar.getCurrentEnemy();
        // One turn ahead. For example, velocity 8 moves the point 8 px along the heading.
        extrapolatedPoint = focus.getOrigin()
            .plus(MathUtil.unitVector(focus.getHeading()).scale(focus.getVelocity()));
        // The caller's origin wins, and the extrapolated point is used only when none was given.
        final Point aimOrigin = this.aimOrigin != null ? this.aimOrigin : extrapolatedPoint;
        final long shift = Math.max(0, tank.getTime() - wave.getFireTime());
        // grids are cached per clamped horizon for this plan
        HashMap<Integer, OccupancyGrid> cache = new HashMap<>();
        final double[] firingParams = shotSelector.pointAt(firePower);
        IntUnaryOperator solverShift = count ->
            (int) Math.max(1, Math.min(72, (long) count + shift + DT_OFFSET));
        IntFunction<OccupancyGrid> gridFor = count -> cache.computeIfAbsent(solverShift.applyAsInt(count),
            tick -> shotSelector.leafFor(firingParams, tick));
        // The blend is built before solving because the solver applies it to the weights. A wave
        // without reach gets none.
        final WaveBinAccumulator recencyBlend =
            wave.getEnergy() <= 0 ? null
            : buildRecencyBlend(wave, aimOrigin, firePower, shift, gridFor);
        currentAim = wave.getEnergy() <= 0
            ? solver.singleAim(aimOrigin, wave.getOrigin())
            : solver.solveAim(aimOrigin,
                wave.getOrigin(), wave.getAbsoluteBearing(),
                firePower, gridFor, solverShift,
                radar.getFieldWidth(), radar.getFieldHeight(), recencyBlend);
        aimCount++;
        // A zero peak weight means the model had nothing for any angle.
        if (currentAim.peakMass() == 0) aimsWithoutData++;
        if (wave.getEnergy() <= 0) {
            // A wave without reach gets one straight aim of weight 1. The virtual guns stand down
            // and no gun is chosen.
            virtualGuns.clearPending();
            chosenGun = null;
            hitProbability = currentAim.weights[currentAim.peakIndex];
            return currentAim.angles[currentAim.peakIndex];
        }

        if (ExtentCalculator.clipEnabled) {
            // The battle field is built on first use and reused. The recorder is one reused object
            // that is overwritten each plan.
            if (kernel == null)
                kernel = Battlefield.create(radar.getFieldWidth(), radar.getFieldHeight());
            recorder.set(wave.getOrigin().getX(), wave.getOrigin().getY(),
                wave.getHeading(), wave.getVelocity(), wave.getFireTime());
            currentAim = refiner.pickBestBin(currentAim, recorder,
                Rules.getBulletSpeed(firePower), shift + 1, kernel);
        }

        // The index is drawn from the clipped weights with this shot's random draw.
        virtualGuns.computeGunAngles(currentAim, chooseIndex(currentAim),
            aimOrigin, wave, firePower, shift + 1,
            radar.getFieldWidth(), radar.getFieldHeight());

        // the forced gun, if any, overrides the virtual guns' choice
        final GunType gun = FORCED_GUN != null ? FORCED_GUN
            : virtualGuns.chooseGun(chosenGun);
        chosenGun = gun;
        double tickAngle = virtualGuns.aimAngle(gun, randomSample);
        hitProbability = virtualGuns.weightAt(tickAngle);
        return tickAngle;
    }

    private void resampleRandom() {
        randomSample = Math.random();
    }

    /** Samples an angle index in proportion to the aim's weights, or the peak when all are zero. */
    private int chooseIndex(AimSolution aim) {
        double[] weights = aim.weights;
        double total = 0.0;
        for (double weight : weights) {
            total += weight;
        }
        // With no positive weight there is nothing to sample from, so the peak is used.
        if (total <= 0.0) {
            return aim.peakIndex;
        }
        // For example, weights {1, 3} with a draw of 0.5 give a target of 2. The running sum goes
        // 1 then 4, so index 1 is taken.
        double target = randomSample * total;
        double cumulative = 0.0;
        for (int i = 0; i < weights.length; i++) {
            cumulative += weights[i];
            if (cumulative > target) {
                return i;
            }
        }
        // Reached only if rounding leaves the running sum at or below the target.
        return aim.peakIndex;
    }

    /** Builds the recency blend for this wave when the recency memory is on,
     *  has a scorer, and its expected cost fits the turn budget; null otherwise. */
    private WaveBinAccumulator buildRecencyBlend(
        Wave wave, Point aimOrigin, double firePower, long shift,
        IntFunction<OccupancyGrid> gridFor) {
        if (RecencyScorer.enabled && virtualBullets != null && policy.isReady()) {
            int configuration = virtualBullets.getScorer().selectConfig();
            // A NONE slot gives no blend and does not count as a skipped aim.
            if (configuration == RecencyScorer.configCount) {
                return null;
            }
            final long startedAt = System.nanoTime();
            double meanBuild = buildCount == 0 ? 0.0 : (double) buildNanosSum / buildCount;
            // The estimated cost is the previous plan's duration plus the larger of the mean build
            // time and half the slowest build. For example, a 200 µs mean and a 600 µs maximum add
            // 300 µs.
            if (!TurnBudget.getInstance().canRunSince(lastFireTime, startedAt,
                previousPlanDuration + Math.max(meanBuild, maxBuildNanos / 2.0))) {
                skippedAims++;
                return null;
            }
            double bulletSpeed = Rules.getBulletSpeed(firePower);
            // For example, 330 px at 11 px/turn rounds to 30, plus shift 2 gives horizon 32,
            // clamped to [1, 72].
            int firstHorizon = (int) Math.max(1, Math.min(72,
                (int) Math.round(aimOrigin.distanceTo(wave.getOrigin()) / bulletSpeed) + shift));
            // Subtracts shift to turn the horizon back into a flight count, because gridFor adds
            // shift again. The count is floored at 1.
            OccupancyGrid firstGrid = gridFor.apply((int) Math.max(1, firstHorizon - shift));
            double[] direction = AimSolver.unitVector(wave.getAbsoluteBearing());
            WaveBinAccumulator blend = ProfileBuilder.buildProfile(virtualBullets.getHistory(), configuration, firstGrid,
                segments.length, policy::queryLeaf, aimOrigin, wave.getOrigin(),
                direction[0], direction[1], bulletSpeed, firstHorizon, (int) shift, 72);
            final long buildNanos = System.nanoTime() - startedAt;
            // Counted by slot, so a slot must lie below RecencyScorer.slotCount.
            recencyCounts[configuration]++;
            buildCount++;
            memberSum += (long) blend.size();
            buildNanosSum += buildNanos;
            maxBuildNanos = Math.max(maxBuildNanos, buildNanos);
            return blend;
        }
        return null;
    }

    private String recencyReport() {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < RecencyScorer.slotCount; i++) {
            if (recencyCounts[i] > 0) {
                builder.append(builder.length() > 0 ? ", " : "").append(RecencyScorer.configName(i)).append(' ').append(recencyCounts[i]);
            }
        }
        return String.format("live recency: %d of %d aims (%s); skipped for the turn budget %d; mean members %.1f; build mean/max %.0f/%.0f us",
            buildCount, aimCount, builder, skippedAims,
            buildCount == 0 ? 0.0 : (double) memberSum / buildCount,
            buildCount == 0 ? 0.0 : buildNanosSum / 1000.0 / buildCount,
            maxBuildNanos / 1000.0);
    }

    /** One-line summary of the current aim for display. */
    public String getStatus() {
        if (currentAim == null) {
            return "gun: no aim yet";
        }
        // Locale.ROOT keeps a decimal point whatever the default locale is.
        return String.format(Locale.ROOT, "aim %s  P(hit) %.2f (peak %.2f)  shots %d  predicted %.1f  hits %d",
            chosenGun == null ? "-" : chosenGun.label, hitProbability, currentAim.peakMass(), shotCount,
            predictedHits, totalShotCount());
    }

    /**
     * Paints the aim fan (peak in red, the commanded heading in yellow), the
     * sampled wave, the model grid for the current flight time, and the recency shadow.
     */
    public void paint(Graphics2D gfx, boolean showAim, boolean showWave, boolean showSegments, boolean showRecency) {
        if (showRecency && virtualBullets != null) virtualBullets.paint(gfx, tank.getTime());
        if (showAim && currentAim != null) {
            double maxMass = 0;
            for (double w : currentAim.weights) maxMass = Math.max(maxMass, w);
            for (int i = 0; i < currentAim.angles.length; i++) {
                Point end = currentAim.origin.plus(MathUtil.unitVector(currentAim.angles[i]).scale(currentAim.bulletOffsets[i]));
                boolean peak = i == currentAim.peakIndex;
                // Alpha runs from 0.05 to 0.65 in proportion to the weight. When every weight is
                // zero all lines get 0.05.
                float alpha = maxMass > 0 ? (float) (0.05 + 0.6 * currentAim.weights[i] / maxMass) : 0.05f;
                gfx.setColor(peak ? new Color(1f, 0.2f, 0.2f, 0.9f)
                                   : new Color(0.3f, 0.8f, 1f, alpha));
                gfx.drawLine((int) currentAim.origin.getX(), (int) currentAim.origin.getY(),
                    (int) end.getX(), (int) end.getY());
            }
            if (!Double.isNaN(gunHeadingTarget)) {
                // The yellow line is drawn as long as the peak angle's bullet travel.
                double range = currentAim.bulletOffsets[currentAim.peakIndex];
                Point end = currentAim.origin.plus(MathUtil.unitVector(gunHeadingTarget).scale(range));
                gfx.setColor(new Color(1f, 1f, 0.2f, 0.9f));
                gfx.drawLine((int) currentAim.origin.getX(), (int) currentAim.origin.getY(),
                    (int) end.getX(), (int) end.getY());
            }
        }
        if (!showWave && !showSegments) return;
        // Any wave in the sample log is shown, not necessarily the wave the aim was made against.
        Wave bestWave = shotSelector.getCandidates() == null ? null
            : (Wave) shotSelector.getCandidates().stream().map(e -> ((Candidate) e).to).findAny().orElse(null);
        if (bestWave == null) return;
        if (showWave) bestWave.draw(gfx);
        // the model grid at the current fire power and flight time, drawn from the wave's origin
        if (showSegments && shotSelector.hasEstimate()) {
            // Cloned so that setting the time and power coordinates leaves the model's best
            // parameters untouched.
            double[] firingParams = shotSelector.getBestPoint().clone();
            firingParams[shotSelector.timeSinceFireDim] = 0;
            firingParams[shotSelector.lastFirePowerDim] = bulletPower;
            // Clamped to 72 like every other horizon.
            firingParams[shotSelector.deltaTimeDim] = Math.min(72, Math.round(flightTime));
            ((OccupancyGrid) shotSelector.getTree()
                .estimateQuiet(firingParams)).paint(gfx, (int) bestWave.getOrigin().getX(),
                (int) bestWave.getOrigin().getY(), bestWave.getAbsoluteBearing());
        }
    }
}
