package aim.gun;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import app.geometry.Point;
import app.geometry.ReservoirSampler;
import app.geometry.RingBuffer;
import fnh.target.point.RelativePosition;
import fnh.target.point.RelativePositionBuilder;
import fnh.target.point.feature.Feature;
import fnh.target.point.feature.FeatureList;
import fnh.target.point.grid.VisitGrid;
import fnh.core.robot.TurnBudget;
import fnh.a.tracking.EnemyTracker;
import fnh.a.tracking.Wave;
import targeting.tree.Budget;
import targeting.tree.SplitTree;
import targeting.tree.TreeOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.DoubleSupplier;

/**
 * The tree as an anticipation model: features → {@link VisitGrid} cells.
 * <p>
 * Learning writes each logged wave pair as a feature vector labelled with the
 * enemy's position relative to the pair's child wave.
 */
public final class AimTreeModel {

    /** Capacity of the weighted history reservoir. */
    private static final int maxHistory = ExperimentSwitches.getInt("tree.maxHistory", 50_000);
    /** Floor of the pair keep weight. */
    private static final double keepDtFloor = ExperimentSwitches.getDouble("tree.keepDtFloor", 0.1);
    /** Width of the keep-weight kernel, relative to the bullet's flight time. */
    private static final double keepDtWidth = ExperimentSwitches.getDouble("tree.keepDtWidth", 0.25);
    /** The keep-weight kernel's flat width, in ticks. */
    private static final double keepDtPlus = ExperimentSwitches.getDouble("tree.keepDtPlus", 3.0);
    private static final int minTest = ExperimentSwitches.getInt("tree.minTest", 64);
    /**
     * By default twice minTest, so 128; the same value is passed to the options twice.
     */
    private static final int minSide = ExperimentSwitches.getInt("tree.minSide", 2 * minTest);
    /**
     * Read once when the class loads, so later switch changes do not reach the options.
     */
    static final TreeOptions treeParams = new TreeOptions(
            minTest, 4 * minTest, minSide, ExperimentSwitches.getInt("tree.maxCandidates", 4096),
            ExperimentSwitches.getDouble("tree.minImprovement", 0.01),
            ExperimentSwitches.getInt("tree.maxSplits", 100),
            1, 10, false, minSide, false
    );
    /** Work the tree may do per turn, at full work level. */
    private static final int workPerTurn = ExperimentSwitches.getInt("tree.workPerTurn", 20000);
    /** Work allowed for the rebuild at the start of a round, at full work level. */
    private static final int warmUpWork = ExperimentSwitches.getInt("tree.warmUpWork", 12000000);
    /** Points per chunk fed through split finding on a rebuild. */
    private static final int feedChunk = ExperimentSwitches.getInt("tree.feedChunk", 10000);
    /** Most points fed through split finding on a rebuild. */
    private static final int feedStructure = ExperimentSwitches.getInt("tree.feedStructure", 20000);

    /** Used only to test whether a label lies inside the grid. */
    private static final VisitGrid labelTable = new VisitGrid(10, 121);

    /** Half-width of the uniform jitter added to each label position. */
    private static final double labelJitter = ExperimentSwitches.getDouble("label.jitter", 18.0);
    final Feature[] dimensions = filterDimensions(FeatureList.getFeatures());
    /**
     * These lookups read dimensions, so they must stay below its declaration; each throws
     * IllegalStateException if its name is missing, and filterDimensions never drops these three.
     */
    final int timeDim = dimensionIndex("deltaTime");
    /** Dimensions evaluated anew for every learning step instead of cached. */
    private final int[] tickedDims = tickedIndices(dimensions);

    final int timeSinceFireDim = dimensionIndex("robotTimeSinceFire");

    final int firePowerDim = dimensionIndex("robotLastFirePower");
    /**
     * Must follow the three index fields, which it copies at construction.
     */
    private final TreeFeatureBuilder featureBuilder = new TreeFeatureBuilder(
            dimensions,
            timeDim,
            timeSinceFireDim,
            firePowerDim
    );
    /** Source of the label jitter. */
    private final DoubleSupplier randomSource;
    /** Weighted reservoir of observed history points, from which each round's tree is rebuilt. */
    private final ReservoirSampler reservoir;
    /** The recent wave pairs, each learned again on every call to {@link #learn}. */
    private RingBuffer sampleLog;
    /**
     * Shared with every tree this model builds; rebuild and learn reset what remains.
     */
    private final Budget work = new Budget(workPerTurn);

    private SplitTree tree;

    private double[] bestParams;

    private double bestWeight;

    /** The reservoir weight of a pair: a Gaussian in how far the current wave's fire time lies
     *  from the child's fire time plus the bullet's flight time, over a floor. */
    private static double kernelWeight(final Wave from, final Wave toChild, final Wave current) {
        // For example, getSpeed() of 2.0 gives 14 per tick, and a pair 420 apart then gives rt =
        // 30 ticks.
        final double vBullet = 20.0 - 3.0 * from.getSpeed();
        final double rt = toChild.getOriginPosition().distance(from.getOriginPosition()) / vBullet;
        // In that example the width is 0.25 × 30 + 3 = 10.5 ticks; a miss by 10.5 ticks weighs 0.1
        // + e^-0.5 ≈ 0.71, an exact match 1.1.
        final double dt = (current.getFireTime() - toChild.getFireTime() - rt) / (keepDtWidth * rt + keepDtPlus);
        return keepDtFloor + Math.exp(-0.5 * dt * dt);
    }

    public AimTreeModel() {
        // Jitter and reservoir draw from separate generators.
        this(Math::random, new Random());
    }

    private AimTreeModel(final DoubleSupplier randomSource, final Random reservoirRandom) {
        this.randomSource = randomSource;
        reservoir = new ReservoirSampler(maxHistory, reservoirRandom);

    }

    /**
     * For example, a work level of 0.5 gives 10000.
     */
    private static long workBudget() {
        return (long) (workPerTurn * TurnBudget.getInstance().getWorkScale());
    }

    /**
     * Rebuilds the tree from the reservoir, feeding it through split finding within the warm-up budget.
     * @param state the enemy's tracker the feature builder reads from
     */
    public void rebuild(final EnemyTracker state) {
        if (tree != null) Logger.getInstance().debug("Tree at the round's end: " + tree.describeStats());
        // learn needs a rebuild first: sampleLog and tree are created only here, and each rebuild
        // starts a fresh log.
        sampleLog = new RingBuffer(73);
        tree = new SplitTree(dimensionNames(), dimensionRanges(),
                () -> new VisitGrid(10, 121), treeParams, work
        ).setLogger((message) -> Logger.getInstance().debug(message));
        final List<? extends RelativePosition> points = reservoir.sample();
        final long started = System.nanoTime();
        final double wl = TurnBudget.getInstance().getWorkScale();
        // Below full work level only a matching share of the history is used.
        final List<? extends RelativePosition> fed = wl < 1.0 ? points.subList(0,
                (int) Math.ceil(points.size() * wl)) : points;
        final long rebuildAt = (long) (warmUpWork * wl);
        final int chunk = (int) Math.ceil(feedChunk * wl);
        work.setRemaining(rebuildAt);
        int addedThroughLog = 0;
        // Chunks go through split finding until the warm-up work runs out.
        while (addedThroughLog < fed.size() && !work.isExhausted() && addedThroughLog < feedStructure) {
            final int chunkEnd = Math.min(fed.size(), addedThroughLog + chunk);
            tree.addSamples(fed.subList(addedThroughLog, chunkEnd));
            addedThroughLog = chunkEnd;
            tree.process();
        }
        // The rest is queued on the tree.
        for (int i = addedThroughLog; i < fed.size(); ++i) {
            // These points skip split finding during the rebuild.
            tree.deferSample(fed.get(i));
        }
        Logger.getInstance().debug(String.format(
                "Rebuild: %d points (%d through split finding), warm-up work %d, %d splits, %.1f ms",
                fed.size(), addedThroughLog, rebuildAt - work.getRemaining(), tree.getSplitCount(),
                (System.nanoTime() - started) / 1.0e6
        ));
        // The warm-up allowance ends here; later tree work comes from the per-turn budget.
        work.setRemaining(workBudget());
        // Bound only after the new tree exists, so the builder never queries the previous round's
        // tree.
        featureBuilder.bind(tree, state);
    }

    /**
     * Logs the new wave pair and learns one labelled point for every pair in the log.
     *
     * @param state        the enemy's movement and stats
     * @param parentWave   the parent wave of the new pair
     * @param currentWave  the current wave; its origin is the position the labels are taken at
     */
    public void learn(
            final EnemyTracker state,
            final Wave parentWave,
            final Wave currentWave
    ) {
        // Each call starts a fresh per-turn budget.
        work.setRemaining(workBudget());
        // Every pair in the log is learned again below, so a pair yields at most one labelled
        // point per call while it stays in the log.
        sampleLog.add(new DataPoint(parentWave, currentWave));
        final Point currentGunXY = currentWave.getOriginPosition();
        double[] coordinates = new double[dimensions.length];
        final Iterator<DataPoint> iterator = sampleLog.iterator();
        while (iterator.hasNext()) {

            final DataPoint entry = iterator.next();
            final Wave parent = entry.from;
            final Wave child = entry.to;
            // Features are computed once per pair; the deltaTime dimensions stay 0 here and are
            // filled on every step below.
            if (entry.features == null) {

                double[] feats = new double[dimensions.length];

                for (int i = 0; i < dimensions.length; i++) {
                    if (!dimensions[i].isDeltaTime()) {
                        feats[i] = dimensions[i].evaluate(state, parent, child, currentWave);
                    }
                }

                entry.features = feats;

                // The entry carries its rotation too.
                final double toHeading = child.firingHeading();
                entry.cos = Math.cos(toHeading);
                entry.sin = Math.sin(toHeading);

            }

            System.arraycopy(entry.features, 0, coordinates, 0, coordinates.length);
            // Only these are evaluated against each new current wave; the cached ones keep the
            // current wave of the pair's first visit.
            for (final int i : tickedDims) {
                coordinates[i] = dimensions[i].evaluate(state, parent, child, currentWave);
            }

            // The uniform ±jitter.
            final Point randomOffset = new Point(
                    (2 * randomSource.getAsDouble() - 1) * labelJitter,
                    (2 * randomSource.getAsDouble() - 1) * labelJitter
            );

            // The label starts as the jittered current gun position relative to the child's
            // origin.
            final Point offset = currentGunXY.plus(randomOffset).plus(child.getOriginPosition().negate());

            // The label is the offset rotated by the child's heading.
            final double lx = offset.getX() * entry.cos - offset.getY() * entry.sin;
            final double ly = offset.getX() * entry.sin + offset.getY() * entry.cos;

            // Labels outside the grid are dropped entirely: no reservoir entry, no tree sample and
            // no bestParams update.
            if (!labelTable.isInside(lx, ly)) continue;
            final RelativePosition pt = new RelativePositionBuilder(coordinates.length)
                    .setCoordinate(coordinates)
                    .setDeltaX(lx)
                    .setDeltaY(ly)
                    .build();

            // The reservoir gets a weight, while the live tree takes every kept point.
            reservoir.offer(pt, kernelWeight(parent, child, currentWave));
            tree.addSample(pt);

            final double[] newP = pt.getCoordinates();
            // Cloned, so bestParams holds its own copy; bestWeight is the parent-child origin
            // distance of that same pair.
            bestParams = newP.clone();
            bestWeight = child.getOriginPosition().distance(parent.getOriginPosition());

        }

    }

    public boolean hasBest() { return bestParams != null; }

    /** The last learned parameter vector as at the moment of firing with the given power. */
    public double[] predictParams(final double firePower) { return featureBuilder.withFirePower(bestParams, firePower); }

    /** Queries the tree with the given parameters at the given tick. */
    public VisitGrid queryAt(final double[] params, final int tick) {
        // Overwrites the time entry of params in place.
        return featureBuilder.queryTree(params, tick);
    }

    /**
     * Drops the dimensions listed in {@code dims.drop}, except the time and fire dimensions,
     * and applies any {@code ticks.<name>} bin override.
     */
    private static Feature[] filterDimensions(final Feature[] all) {

        // dims.drop is a comma-separated list of dimension names.
        final Set<String> drop = new HashSet<>(Arrays.asList(ExperimentSwitches.getString("dims.drop", "").split(",")));

        final List<Feature> kept = new ArrayList<>();

        for (final Feature d : all) {
            // These three are always kept because the model looks up their indices.
            if (d.getName().equals("deltaTime") || d.getName().equals("robotTimeSinceFire")
                    || d.getName().equals("robotLastFirePower") || !drop.contains(d.getName())) {
                final String ticksParam = ExperimentSwitches.getString("ticks." + d.getName(), null);
                kept.add(ticksParam == null ? d
                        : d.withBins(Arrays.stream(ticksParam.split(",")).mapToDouble(Double::parseDouble).toArray()));
            }
        }
        return kept.toArray(new Feature[0]);
    }

    public TreeFeatureBuilder getFeatureBuilder() { return featureBuilder; }

    SplitTree getTree() {
        return tree;
    }

    private String[] dimensionNames() {
        final String[] names = new String[dimensions.length];
        for (int i = 0; i < dimensions.length; i++) names[i] = dimensions[i].getName();
        return names;
    }

    private double[][] dimensionRanges() {
        final double[][] ranges = new double[dimensions.length][];
        // A dimension's bins serve as its range for the tree.
        for (int i = 0; i < dimensions.length; i++) ranges[i] = dimensions[i].getBins();
        return ranges;
    }

    double[] getBestParams() { return bestParams; }

    double getBestWeight() {
        return bestWeight;
    }

    RingBuffer getSampleLog() {
        return sampleLog;
    }

    /** The indices of the dimensions that are evaluated anew for every learning step. */
    private static int[] tickedIndices(final Feature[] features) {
        // Counts first so the index array has the exact length.
        int n = 0;
        for (final Feature f : features) if (f.isDeltaTime()) ++n;
        final int[] out = new int[n];
        int i = 0;
        for (int k = 0; k < features.length; ++k) if (features[k].isDeltaTime()) out[i++] = k;
        return out;
    }

    private int dimensionIndex(final String name) {
        for (int i = 0; i < dimensions.length; i++) if (dimensions[i].getName().equals(name)) return i;
        throw new IllegalStateException("No " + name + " dimension");
    }
}
