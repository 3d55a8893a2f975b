package app.gun.virtual;

import app.geometry.SampleGrid;

import java.util.Locale;

/**
 * Decaying, Gaussian-smoothed histogram over guess-factor space, fed with the guess factors
 * of bullets that hit. It is used to pick the candidate aim that stays away from guess
 * factors that have already been hit, against targets that learn from being hit.
 *
 * Until the first hit is recorded the caller's default candidate is used unchanged.
 */
final class GuessFactorBins
{
	/**
	 * Bins are spaced 0.04 apart, from guess factor -1.0 at bin 0 to +1.0 at bin 50, with bin 25
	 * at 0.0.
	 */
	private static final int bins = 51;

	/** Each new sample decays the accumulated mass by this factor before adding itself. */
	private static final double binDecay = 0.98;

	/** Gaussian smoothing width, in guess-factor units. */
	private static final double smoothingWidth = 0.1;

	/**
	 * Decayed hit mass per bin, the value valueAt interpolates between.
	 */
	private final double[] samples = new double[bins];
	/**
	 * Counts samples ever added; zero keeps selectBestIndex on the default.
	 */
	private long updateCount;

	/** Adds one hit at the given guess factor, smoothed over the neighboring bins. */
	void addSample(double guessFactor)
	{
		updateCount++;
		for (int bin = 0; bin < bins; bin++)
		{
			double bin_gf = -1.0 + 2.0 * bin / (bins - 1);
			// A sample's weight halves after about 34 later hits, since 0.98^34 is about 0.5.
			samples[bin] = samples[bin] * binDecay
					+ SampleGrid.gaussian((bin_gf - guessFactor) / smoothingWidth);
		}
	}

	/** Interpolated accumulator value at a guess factor; zero before any sample has arrived. */
	double valueAt(double guessFactor)
	{
		double scaled = (Math.max(-1.0, Math.min(1.0, guessFactor)) + 1.0) / 2.0 * (bins - 1);
		// Capping at bins - 2 keeps lower + 1 in range: at guess factor 1.0, scaled is 50, lower
		// 49 and weight 1, which reads bin 50 alone. At 0.3, scaled is 32.5, so bins 32 and 33
		// count half each.
		int lower = Math.min(bins - 2, (int) scaled);
		double weight = scaled - lower;
		return samples[lower] * (1.0 - weight) + samples[lower + 1] * weight;
	}

	/**
	 * Index of the candidate maximizing weight * exp(-2 * value / expected), where value is
	 * the accumulated hit mass at the candidate's guess factor and expected is the
	 * weight-averaged value over all candidates. Falls back to the default index before any
	 * sample exists or when the weights or values sum to nothing.
	 */
	int selectBestIndex(double[] offsets, double[] weights, int defaultIndex,
			double maxRotation, int direction)
	{
		if (updateCount == 0)
			return defaultIndex;
		// Weight-averaged value over all candidates, the normalizer of the penalty.
		double totalWeight = 0.0;
		double weightedValue = 0.0;
		for (int i = 0; i < offsets.length; i++)
		{
			totalWeight += weights[i];
			weightedValue += weights[i] * valueAt(
					VirtualGunSet.clampedScore(offsets[i], maxRotation, direction));
		}
		if (totalWeight <= 0 || weightedValue <= 0)
			return defaultIndex;
		double expected = weightedValue / totalWeight;
		int best = defaultIndex;
		// Any positive weight gives a positive purpose, so the first such candidate always
		// replaces the default. totalWeight > 0 guarantees one exists.
		double bestPurpose = -1.0;
		for (int i = 0; i < offsets.length; i++)
		{
			if (weights[i] <= 0)
				continue;
			double value = valueAt(
					VirtualGunSet.clampedScore(offsets[i], maxRotation, direction));
			// A candidate at the average value keeps exp(-2), about 13.5%, of its weight; one at
			// zero keeps all of it.
			double purpose = weights[i] * Math.exp(-2.0 * value / expected);
			if (purpose > bestPurpose)
			{
				bestPurpose = purpose;
				best = i;
			}
		}
		return best;
	}

	/** Sample count for the diagnostics line. */
	String describe()
	{
		return String.format(Locale.ROOT, "%d bullets seen", updateCount);
	}
}
