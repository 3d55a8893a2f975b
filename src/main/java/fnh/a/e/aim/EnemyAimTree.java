package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.geometry.MathUtil;
import targeting.tree.Budget;
import targeting.tree.KernelEstimator;
import targeting.tree.KernelTable;
import targeting.tree.Sample;
import targeting.tree.SplitTree;
import targeting.tree.TreeOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Model of the enemy's aim: a set of split trees over wave features, trained either on our visits or on the
 * enemy's bullet hits. Each tree gets its own shifted cuts and feature subset. It also tracks how well its
 * predictions score against the observed outcomes.
 */
public final class EnemyAimTree implements Predictor {

	/**
	 * A negative value, the default, gives the first path node config.defaultPrior() like every
	 * other node.
	 */
	static final double rootPrior = ExperimentSwitches.getDouble("enemyAim.rootPrior", -1.0);
	/**
	 * The number of leading splitDepths/splitFractions pairs passed to refineLeaves. 0 skips
	 * refining.
	 */
	static final int preSplit = ExperimentSwitches.getInt("enemyAim.preSplit", 1);
	/**
	 * Paired by index with splitFractions.
	 */
	static final int[] splitDepths = {0, 2, 5};
	static final double[] splitFractions = {0.5, 0.5, 0.45};

	private static final String[] featureNames = {
			"lateral", "advancing", "flightTime", "acceleration", "sinceReverse",
			"wallAhead", "wallBehind", "speed", "turnRate"
	};

	// cuts per feature, in the order of featureNames
	private static final double[][] binCuts = {
			{0.25, 0.50, 0.75},     // lateral
			{0.35, 0.50, 0.65},     // advancing
			{0.25, 0.50, 0.75},     // flight time
			{0.25, 0.75},           // acceleration
			{0.25, 0.50, 0.75},     // since reverse
			{0.20, 0.45, 0.70},     // wall ahead
			{0.20, 0.45, 0.70},     // wall behind
			{0.25, 0.50, 0.90},     // speed
			{0.10, 0.40, 0.70}      // turn rate
	};

	private final String name;
	private final WaveSource mode;
	private final EnemyAimConfig config;
	private final List trees = new ArrayList();      // SplitTree
	private final Budget timer = new Budget(4000L);
	private int nextTree;
	private long visits;
	/**
	 * Keyed by Candidate identity, not equals. Past 64 entries it is cleared wholesale, so a wave's
	 * posterior may be gone by the time the wave is scored.
	 */
	private final Map posteriorCache = new IdentityHashMap();
	private final List updaters = new ArrayList();
	private double visitLoss;
	private long visitCount;
	private double bulletLoss;
	private long bulletCount;

	public EnemyAimTree(String name, WaveSource mode, double halfLife, EnemyAimConfig config) {
		this.name = name;
		this.mode = mode;
		this.config = config;
		KernelTable kernelTable = new KernelTable(51, config.gridSize(), halfLife,
				2.0, config.rootWeight());
		TreeOptions options = new TreeOptions(config.minLeaf(), 3 * config.minLeaf(),
				config.splitBudget(), config.minimumSplit(), config.nodeDepth(),
				config.rebalanceEvery(), 1,
				1, true, 0, true);
		// Tree i gets shift variant i and the feature subset seeded by i, so rebuilding gives the
		// same forest.
		for (int i = 0; i < config.treeCount(); i++) {
			double[][] cuts = binCutsFor(config.cutCount(), i, config.treeCount());
			boolean[] active = selectSubset(config.featureCount(), config.subsetSize(), i);
			// A feature with no cuts cannot be split on. This writes only into the copy binCutsFor
			// returns.
			for (int f = 0; f < cuts.length; f++) if (!active[f]) cuts[f] = new double[0];
			SplitTree tree = new SplitTree(featureNames, cuts, kernelTable::createEstimator, options, timer);
			if (preSplit > 0) tree.refineLeaves(
					java.util.Arrays.copyOf(splitDepths, preSplit),
					java.util.Arrays.copyOf(splitFractions, preSplit));
			trees.add(tree);
		}
	}

	/**
	 * Mask over the 9 features. With 0 < subset < features, a Fisher-Yates shuffle seeded with
	 * 1000 + index picks the subset. Otherwise the first min(subset, features) features are
	 * active, or all when subset <= 0. features must not exceed 9.
	 */
	static boolean[] selectSubset(int features, int subset, int index) {
		boolean[] active = new boolean[9];
		int[] pool = new int[features];
		for (int i = 0; i < features; i++) pool[i] = i;
		if (subset > 0 && subset < features) {
			java.util.Random rng = new java.util.Random(1000L + index);
			for (int i = features - 1; i > 0; i--) {
				int j = rng.nextInt(i + 1);
				int t = pool[i]; pool[i] = pool[j]; pool[j] = t;
			}
		}
		int take = subset > 0 ? Math.min(subset, features) : features;
		for (int i = 0; i < take; i++) active[pool[i]] = true;
		return active;
	}

	/**
	 * Bin cuts for one tree. With {@code cutCount} above zero every feature except acceleration gets
	 * {@code cutCount} evenly spaced cuts. {@code variant} 0 keeps the cuts; other variants shift them by a
	 * fraction of the cut spacing.
	 */
	static double[][] binCutsFor(int cutCount, int variant, int variants) {
		// With cutCount <= 0 this aliases the static binCuts. The returned arrays are always
		// fresh, so callers cannot alter the shared table.
		double[][] cuts = cutCount <= 0 ? binCuts : new double[binCuts.length][];
		if (cutCount > 0) {
			for (int f = 0; f < cuts.length; f++) {
				// Acceleration (feature 3) keeps its two fixed cuts and is never shifted.
				if (f == 3) cuts[f] = binCuts[3].clone();
				else {
					cuts[f] = new double[cutCount];
					// For example, cutCount 3 gives cuts 0.25, 0.5 and 0.75.
					for (int i = 0; i < cutCount; i++) cuts[f][i] = (i + 1.0) / (cutCount + 1);
				}
			}
		}
		if (variants > 1 && variant != 0) {
			double[][] shifted = new double[cuts.length][];
			for (int f = 0; f < cuts.length; f++) {
				double[] base = cuts[f];
				// For example, spacing 0.25 with variant 1 of 3 adds 0.0833, so 0.25 becomes
				// 0.333. A single cut uses spacing 0.25.
				double spacing = base.length > 1 ? base[1] - base[0] : 0.25;
				shifted[f] = new double[base.length];
				for (int i = 0; i < base.length; i++) {
					shifted[f][i] = f == 3
							? base[i]
							: base[i] + spacing * variant / variants;
				}
			}
			return shifted;
		}
		double[][] copy = new double[cuts.length][];
		for (int f = 0; f < cuts.length; f++) copy[f] = cuts[f].clone();
		return copy;
	}

	@Override
	public int bulletCount() { return (int) visits; }

	@Override
	public String toString() { return name; }

	/** Posterior for the wave's state; it is cached so the later scoring calls for this wave can find it. */
	@Override
	public Distribution predict(Candidate wave) {
		Distribution posterior = posteriorFor(wave);
		if (posteriorCache.size() > 64) posteriorCache.clear();
		posteriorCache.put(wave, posterior);
		return posterior;
	}

	/** Sum of the trees' posteriors, each refined along its path from a uniform start. */
	private Distribution posteriorFor(Candidate wave) {
		double[] posterior = new double[51];
		Arrays.fill(posterior, 1.0 / posterior.length);
		double[] features = WaveFeatures.extendedFeatures(wave);
		// Without features, or before the first recorded visit, the answer is uniform.
		if (features != null && visits != 0) {
			double[] sum = new double[posterior.length];
			double[] scratch = new double[posterior.length];
			for (Iterator it = trees.iterator(); it.hasNext(); ) {
				SplitTree tree = (SplitTree) it.next();
				// Each tree starts from the uniform prior, not from the previous tree's result.
				System.arraycopy(posterior, 0, scratch, 0, posterior.length);
				tree.collectPath(features, updaters);
				for (int pathIndex = 0; pathIndex < updaters.size(); pathIndex++) {
					KernelEstimator node = (KernelEstimator) updaters.get(pathIndex);
					double prior = pathIndex == 0 && rootPrior >= 0 ? rootPrior : config.defaultPrior();
					// scratch is both input and output, so each node along the path refines what
					// the nodes before it produced.
					node.estimateInto(scratch, prior, visits, scratch);
				}
				// Trees are combined by summing their posteriors.
				for (int i = 0; i < scratch.length; i++) sum[i] += scratch[i];
			}
			return Distribution.fromWeights(sum);
		}
		return Distribution.fromWeights(posterior);
	}

	@Override
	public void resolve(Candidate wave, double score) {
		score = MathUtil.clamp(score, -1, 1);
		// Removed, so the wave is scored for visits once. update only reads the entry, so a
		// hit before resolve still finds it.
		Distribution posterior = (Distribution) posteriorCache.remove(wave);
		if (posterior != null) {
			visitLoss += scoreOf(posterior, score);
			visitCount++;
		}
		// Only the source chosen by mode trains the trees. Both sources are scored.
		if (mode == WaveSource.VISITS) recordVisit(wave, score);
	}

	@Override
	public void update(Candidate wave, double score) {
		// Unlike resolve, the hit value goes through bearingOffset before clamping.
		score = MathUtil.clamp(wave.bearingOffset(score), -1, 1);
		Distribution posterior = (Distribution) posteriorCache.get(wave);
		if (posterior != null) {
			bulletLoss += scoreOf(posterior, score);
			bulletCount++;
		}
		if (mode == WaveSource.BULLETS) recordVisit(wave, score);
	}

	private void recordVisit(Candidate wave, double score) {
		double[] x = WaveFeatures.extendedFeatures(wave);
		if (x == null) return;
		// visits is the sample's index before incrementing, so samples are numbered from 0.
		Sample s = new Sample(x, score, visits++);
		for (Iterator it = trees.iterator(); it.hasNext(); ) ((SplitTree) it.next()).addSample(s);
		// The 4000 budget is reset per visit and shared by all trees in turn.
		timer.setRemaining(4000L);
		// the starting tree rotates so every tree gets a share of the budget
		for (int i = 0; i < trees.size() && !timer.isExhausted(); i++) {
			((SplitTree) trees.get((nextTree + i) % trees.size())).advance();
		}
		// Advancing the start every visit keeps later trees from being starved when the budget
		// runs out early.
		nextTree = (nextTree + 1) % trees.size();
	}

	private static double scoreOf(Distribution posterior, double label) {
		// Log density of the observed guess factor. Higher means a better prediction.
		return posterior.logDensityAt(label, 0.002);
	}

	@Override
	public String describe() {
		return String.format("%s %s %d, tree %s; visits LL vs uniform %+.3f over %d, bullets LL %+.3f over %d",
				name, mode == WaveSource.VISITS ? "visits" : "bullets", visits, ((SplitTree) trees.get(0)).describeTree(),
				visitCount == 0 ? 0.0 : visitLoss / visitCount, visitCount,
				bulletCount == 0 ? 0.0 : bulletLoss / bulletCount, bulletCount);
	}
}
