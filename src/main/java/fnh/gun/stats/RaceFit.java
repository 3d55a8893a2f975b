/*
 * Fits p = sigmoid(slope * x + offset) to per-round samples, where a bin's hit weight grows only
 * in rounds ended with hitOnly true. addSample fills 40 bins for the current round. The static
 * listener calls endRound and then logFit; endRound folds the bins into cumulative weights and
 * refines slope and offset by Newton steps pulled toward the start values.
 */
package fnh.gun.stats;

import app.geometry.MathUtil;
import fnh.a.gunstats.RaceModel;
import fnh.core.robot.RoundListeners;
import fnh.mega.diagnostics.Logger;

import java.util.Locale;

/**
 * Probit (normal CDF) fit over samples binned into 40 buckets on [-5, 5], refined at the
 * end of each round.
 */
public final class RaceFit {
	static {
		RoundListeners.addPermanentListener(hitOnly -> {
			endRound(hitOnly);
			logFit();
		});
	}

	private static final double LIMIT = 5;
	/**
	 * These are the start values of slope and offset; dDef and dB act as their prior variances in
	 * gradientStep, so a smaller value pulls harder toward the start.
	 */
	private static final double a0 = 0.77;
	private static final double b0 = -0.36;
	private static final double dDef = 0.0625;
	private static final double dB = 0.25;

	private static final double[] binWeights = new double[40];
	private static final double[] hitWeights = new double[40];
	private static final double[] binMeans = new double[40];
	private static final int[] binCounts = new int[40];
	private static final double[] binSums = new double[40];
	private static int sampleCount;
	private static double slope = a0;
	private static double offset = b0;
	private static int rounds;

	public static double getSlope() {
		return slope;
	}

	public static double getOffset() {
		return offset;
	}

	/** Adds one sample, clamped to [-5, 5]. */
	public static void addSample(final double value) {
		final double v = MathUtil.clamp(value, -LIMIT, LIMIT);
		// Maps [-5, 5] onto 40 bins of width 0.25: v = 1.3 gives 6.3 / 10 * 40 = 25.2, so bin 25,
		// and v = 5 gives 40, clamped to 39.
		final int idx = MathUtil.clampInt((int) ((v + LIMIT) / (2 * LIMIT) * 40),
				0, 39);
		binCounts[idx]++;
		binSums[idx] += v;
		sampleCount++;
	}

	/** Folds the samples of the finished round into the bins and refits. */
	public static void endRound(final boolean hitOnly) {
		// A round without samples is skipped entirely and does not count in rounds.
		if (sampleCount > 0) {
			for (int i = 0; i < 40; i++) {
				// Each round adds a total weight of 1 however many samples it had, and binMeans /
				// binWeights later gives each bin's weighted mean sample.
				final double share = (double) binCounts[i] / sampleCount;
				binWeights[i] += share;
				binMeans[i] += binSums[i] / sampleCount;
				if (hitOnly) {
					hitWeights[i] += share;
				}
				binCounts[i] = 0;
				binSums[i] = 0;
			}
			sampleCount = 0;
			rounds++;
			gradientStep();
		}
	}

	public static void logFit() {
		if (Logger.enabled) {
			Logger.getInstance().debug(String.format(Locale.ROOT,
					"Race fit: a %.3f b %.3f rounds %d",
					Double.valueOf(slope), Double.valueOf(offset),
					Integer.valueOf(rounds)));
		}
	}

	// Up to four Newton steps; the start values act as a prior.
	private static void gradientStep() {
		for (int iter = 0; iter < 4; iter++) {
			double ga = -(slope - a0) / dDef;
			double gb = -(offset - b0) / dB;
			double haa = 1 / dDef, hab = 0, hbb = 1 / dB;
			for (int i = 0; i < 40; i++) {
				if (binWeights[i] <= 0) {
					continue;
				}
				final double m = binMeans[i] / binWeights[i];
				// Clamping keeps p away from 0 and 1, so var stays positive and the divisions stay
				// finite.
				final double e = MathUtil.clamp(slope * m + offset, -8, 8);
				final double p = MathUtil.clamp(RaceModel.normalCdf(e), 1e-9, 1 - 1e-9);
				final double s = RaceModel.normalPdf(e);
				final double var = p * (1 - p);
				final double g = (hitWeights[i] - binWeights[i] * p) * s / var;
				final double h = binWeights[i] * s * s / var;
				ga += g * m;
				gb += g;
				haa += h * m * m;
				hab += h * m;
				hbb += h;
			}
			// The Newton update solves the 2x2 system through its inverse; a near-singular matrix
			// stops the iteration early, and the results are clamped to [0.1, 3] and [-3, 3].
			final double det = haa * hbb - hab * hab;
			if (det < 1e-12) {
				return;
			}
			slope = MathUtil.clamp(slope + (hbb * ga - hab * gb) / det, 0.1, 3);
			offset = MathUtil.clamp(offset + (haa * gb - hab * ga) / det, -3, 3);
		}
	}
}
