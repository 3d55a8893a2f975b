/*
 * Learns where a target ends up, keeping a bounded, weighted reservoir of labelled samples and a
 * tree whose leaves are occupancy grids. Each label is the target's offset from a candidate wave's
 * origin, rotated by that wave's bearing. rebuild starts a fresh tree from the reservoir and must
 * run before addSample, since the candidate ring and tree are created there. addSample relabels
 * every recent wave pair, feeds the samples to both stores and keeps the last admitted vector.
 * pointAt and leafFor then serve aiming queries through the FeatureBuilder.
 */
package fnh.a.aim;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.core.robot.FreeTimeTracker;
import fnh.core.robot.TurnBudget;
import fnh.aim.grid.OccupancyGrid;
import fnh.aim.state.ProjectedState;
import fnh.aim.state.catalog.FeatureCatalog;
import fnh.target.point.feature.Feature;
import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;
import targeting.tree.Budget;
import targeting.tree.SplitTree;
import targeting.tree.TreeOptions;
import app.geometry.Point;
import app.geometry.RingBuffer;
import app.geometry.WeightedReservoir;
import app.movement.BumpFire;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.function.DoubleSupplier;

public final class AimPredictor {

    private static final int maxHistory = ExperimentSwitches.getInt("tree.maxHistory", 50000);
    private static final double keepDtFloor = ExperimentSwitches.getDouble("tree.keepDtFloor", 0.1);
    private static final double keepDtWidth = ExperimentSwitches.getDouble("tree.keepDtWidth", 0.25);
    private static final double keepDtPlus = ExperimentSwitches.getDouble("tree.keepDtPlus", 3.0);
    private static final int minTest = ExperimentSwitches.getInt("tree.minTest", 64);
    /**
     * With the default minTest of 64 this is 128.
     */
    private static final int minSide = ExperimentSwitches.getInt("tree.minSide", 2 * minTest);
    static final TreeOptions treeConfig = new TreeOptions(
            minTest,
            4 * minTest,
            minSide,
            ExperimentSwitches.getInt("tree.maxCandidates", 4096),
            ExperimentSwitches.getDouble("tree.minImprovement", 0.01),
            ExperimentSwitches.getInt("tree.maxSplits", 100),
            1,
            10,
            false,
            minSide,
            false
    );
    private static final int workPerTurn = ExperimentSwitches.getInt("tree.workPerTurn", 20000);
    private static final int warmUpWork = ExperimentSwitches.getInt("tree.warmUpWork", 12000000);
    private static final int feedChunk = ExperimentSwitches.getInt("tree.feedChunk", 10000);
    private static final int feedStructure = ExperimentSwitches.getInt("tree.feedStructure", 20000);
    /**
     * Used only as a bounds test for labels; it takes the same arguments as the grids that form
     * the tree's leaves.
     */
    private static final OccupancyGrid sideGrid = new OccupancyGrid(10, 121);
    private static final double labelJitter = ExperimentSwitches.getDouble("label.jitter", 18.0);

    // Weights a sample by how well its time gap matches the expected bullet flight time
    private static double labelWeight(Wave from, Wave target, Wave task) {
        // Example: range 400 with a last fire power of 1 gives speed 17 and a flight time of about
        // 23.5. A gap of 30 ticks errs by 6.5 against a half width of 8.9, so z is about 0.73 and
        // the weight about 0.87. The weight always lies between keepDtFloor and keepDtFloor + 1.
        double range = target.getOrigin().distanceTo(from.getOrigin());
        double aimSpeed = 20.0 - 3.0 * from.getLastFirePower();
        double bulletTime = range / aimSpeed;
        double deltaTimeError = task.getFireTime() - target.getFireTime() - bulletTime;
        double halfWidth = keepDtWidth * bulletTime + keepDtPlus;
        double z = deltaTimeError / halfWidth;
        return keepDtFloor + Math.exp(-0.5 * z * z);
    }

    final Feature[] dims;
    final int deltaTimeDim, timeSinceFireDim;
    final int lastFirePowerDim;
    private final DoubleSupplier jitterSource;
    private final WeightedReservoir history;
    private final FeatureBuilder featureBuilder;
    private RingBuffer candidates;
    private final Budget budget = new Budget(workPerTurn);
    private SplitTree tree;
    private double[] bestPoint;
    private double lastDistance;

    public AimPredictor() {
        this(Math::random, new Random());
    }

    /**
     * The jitter source feeds label noise and the Random drives reservoir sampling; the public
     * constructor passes Math.random and a fresh Random.
     */
    private AimPredictor(DoubleSupplier jitterSource, Random random) {
        dims = selectDimensions(FeatureCatalog.getFeatures());
        // Each of these names must survive dimension selection, or dimensionIndex throws.
        deltaTimeDim = dimensionIndex("deltaTime");
        timeSinceFireDim = dimensionIndex("robotTimeSinceFire");
        lastFirePowerDim = dimensionIndex("robotLastFirePower");
        featureBuilder = new FeatureBuilder(
                dims, deltaTimeDim, timeSinceFireDim, lastFirePowerDim);
        // Only deltaTime may read labelling state, because addSample caches the other values once
        // per candidate and recomputes deltaTime alone.
        for (Feature feature : dims) {
            if (feature.isDeltaTime() && !feature.getName().equals("deltaTime")) {
                throw new IllegalStateException(feature.getName()
                        + " reads the labelling state: only \u0394t may");
            }
        }
        this.jitterSource = jitterSource;
        history = new WeightedReservoir(maxHistory, random);
    }

    /**
     * Per-turn tree work scaled by the turn budget, e.g. 10000 at the default workPerTurn and a
     * work scale of 0.5.
     */
    private static long rebuildBudget() {
        return (long) (workPerTurn * TurnBudget.getInstance().getWorkScale());
    }

    public void rebuild(Targeting context) {
        if (Logger.enabled && tree != null) {
            Logger.getInstance().debug("Tree at the round's end: " + tree.describeStats());
        }
        if (tree != null) {
            tree.clear();
        }
        // A fresh candidate ring each round, so no sample pairs waves from before a rebuild.
        candidates = new RingBuffer(73);
        tree = new SplitTree(
                dimensionNames(),
                dimensionBounds(),
                () -> new OccupancyGrid(10, 121),
                treeConfig,
                budget
        ).setLogger(s -> {
            if (Logger.enabled) {
                Logger.getInstance().debug(s);
            }
        });
        List<ProjectedState> history = this.history.sample();
        long buildStart = System.nanoTime();
        double workScale = TurnBudget.getInstance().getWorkScale();
        // Below full work scale only a leading fraction is kept, e.g. 20000 samples at 0.5 leave
        // 10000.
        if (workScale < 1.0) {
            history = history.subList(0, (int) Math.ceil(history.size() * workScale));
        }
        long warmUpBudget = (long) (warmUpWork * workScale);
        int chunk = (int) Math.ceil(feedChunk * workScale);
        FreeTimeTracker free = FreeTimeTracker.getInstance();
        if (free.hasDeadline()) {
            chunk = Math.min(chunk, 500);
        }
        // Warm-up phase: chunks go through addSamples and process, where splits are found. It stops
        // when the warm-up budget runs out, feedStructure samples are fed or the deadline passes.
        budget.setRemaining(warmUpBudget);
        int fed = 0;
        while (fed < history.size() && !budget.isExhausted()
                && fed < feedStructure && free.withinDeadline(System.nanoTime())) {
            int end = Math.min(history.size(), fed + chunk);
            tree.addSamples(history.subList(fed, end));
            fed = end;
            tree.process();
        }
        int added = fed;
        // Remaining samples go in deferred, which the log counts apart from split finding.
        // With a deadline they go in 500-sample chunks, so the check can stop early and leave the
        // rest out; otherwise they go in one call.
        while (added < history.size() && free.withinDeadline(System.nanoTime())) {
            int end = free.hasDeadline()
                    ? Math.min(history.size(), added + 500) : history.size();
            for (ProjectedState s : history.subList(added, end)) tree.deferSample(s);
            added = end;
        }
        if (Logger.enabled) {
            Logger.getInstance().debug(String.format(
                    "Rebuild: %d points (%d through split finding), warm-up work %d, "
                            + "%d splits, %.1f ms",
                    added, fed, warmUpBudget - budget.getRemaining(),
                    tree.getSplitCount(), (System.nanoTime() - buildStart) / 1e6));
        }
        // Back to the normal per-turn budget after the larger warm-up budget.
        budget.setRemaining(rebuildBudget());
        // Only from here do FeatureBuilder's lookups have a tree and context.
        featureBuilder.attach(tree, context);
    }

    public void addSample(Targeting context, Wave aim, Wave target) {
        // Each call grants the tree a fresh per-turn work budget.
        budget.setRemaining(rebuildBudget());
        candidates.add(new Candidate(aim, target));
        Point labelDelta = target.getOrigin();
        ProjectedState lastAdmitted = null;
        // Every candidate still in the ring is relabelled against the newest target, so one call
        // can add several samples.
        for (Iterator<Candidate> it = candidates.iterator(); it.hasNext();) {
            Candidate c = it.next();
            Wave from = c.from;
            Wave to = c.to;
            // Labelling-independent values and the bearing rotation are computed once per
            // candidate and reused on later calls; slots of labelling features stay 0 here.
            if (c.dims == null) {
                double[] values = new double[dims.length];
                for (int i = 0; i < dims.length; i++) {
                    if (dims[i].isDeltaTime()) {
                        continue;
                    }
                    values[i] = dims[i].evaluate(context, from, to, target);
                }
                c.dims = values;
                double angle = to.getAbsoluteBearing();
                c.cos = Math.cos(angle);
                c.sin = Math.sin(angle);
            }
            double deltaTime =
                    dims[deltaTimeDim].evaluate(context, from, to, target);
            Point interceptionPoint = to.getOrigin();
            // Uniform jitter of up to labelJitter per axis, e.g. a draw of 0.75 adds +9 with the
            // default of 18.
            double dx = labelDelta.getX() + (jitterSource.getAsDouble() * 2 - 1) * labelJitter
                    - interceptionPoint.getX();
            double dy = labelDelta.getY() + (jitterSource.getAsDouble() * 2 - 1) * labelJitter
                    - interceptionPoint.getY();
            // Rotates the offset by the candidate's bearing so that all labels share one frame.
            double flippedX = dx * c.cos - dy * c.sin;
            double flippedY = dx * c.sin + dy * c.cos;
            // Offsets outside the side grid are dropped without touching history, tree, bestPoint
            // or lastDistance.
            if (!sideGrid.isInside(flippedX, flippedY)) {
                continue;
            }
            ProjectedState sample = new ProjectedState(
                    c.dims,
                    deltaTimeDim, deltaTime,
                    flippedX, flippedY);
            // The reservoir weight favours pairs whose time gap matches the expected flight time;
            // the tree gets the sample directly.
            history.offer(sample, labelWeight(from, to, target));
            tree.addSample(sample);
            lastAdmitted = sample;
            lastDistance = to.getOrigin().distanceTo(from.getOrigin());
        }
        // bestPoint keeps its previous value when nothing was admitted.
        if (lastAdmitted != null) {
            bestPoint = lastAdmitted.withOverriddenValue();
        }
    }

    public boolean hasEstimate() {
        return bestPoint != null;
    }

    /**
     * Requires hasEstimate; the bump-fire state chooses which fire-state branch applies.
     */
    public double[] pointAt(double firePower) {
        return featureBuilder.applyFireState(bestPoint, firePower, BumpFire.isBumping());
    }

    public OccupancyGrid leafFor(double[] point, int deltaTime) {
        return featureBuilder.leafFor(point, deltaTime);
    }

    /**
     * Drops features listed in dims.drop, except the three the predictor indexes by name. A comma
     * list under ticks.<name> replaces a feature's bins, e.g. 0,10,20 gives bins 0, 10 and 20; a
     * malformed number throws NumberFormatException.
     */
    private static Feature[] selectDimensions(Feature[] features) {
        Set<String> excluded = new HashSet<>(Arrays.asList(
                ExperimentSwitches.getString("dims.drop", "").split(",")));
        List<Feature> selected = new ArrayList<>();
        for (Feature feature : features) {
            boolean intrinsic = feature.getName().equals("deltaTime")
                    || feature.getName().equals("robotTimeSinceFire")
                    || feature.getName().equals("robotLastFirePower");
            if (!intrinsic && excluded.contains(feature.getName())) {
                continue;
            }
            String spec = ExperimentSwitches.getString("ticks." + feature.getName(), (String) null);
            selected.add(spec == null ? feature : feature.withBins(
                    Arrays.stream(spec.split(",")).mapToDouble(Double::parseDouble).toArray()));
        }
        return selected.toArray(new Feature[0]);
    }

    public FeatureBuilder getFeatures() {
        return featureBuilder;
    }

    SplitTree getTree() {
        return tree;
    }

    private String[] dimensionNames() {
        String[] names = new String[dims.length];
        for (int i = 0; i < dims.length; i++) {
            names[i] = dims[i].getName();
        }
        return names;
    }

    private double[][] dimensionBounds() {
        double[][] bounds = new double[dims.length][];
        for (int i = 0; i < dims.length; i++) {
            bounds[i] = dims[i].getBins();
        }
        return bounds;
    }

    double[] getBestPoint() {
        return bestPoint;
    }

    double getLastDistance() {
        return lastDistance;
    }

    RingBuffer getCandidates() {
        return candidates;
    }

    private int dimensionIndex(String name) {
        for (int i = 0; i < dims.length; i++) {
            if (dims[i].getName().equals(name)) {
                return i;
            }
        }
        throw new IllegalStateException("No " + name + " dimension");
    }
}
