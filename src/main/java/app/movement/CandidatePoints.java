/*
 * Samples 51 points on a circle of the given radius around a wave's center, one per bin angle, and
 * rates each by the wave's risk over a window around its angle. nextCandidate then hands out the
 * lowest-risk points one at a time, keeping them apart in angle. It never returns a point that
 * lies outside the field by the 40 margin or that the predicate refuses.
 */
package app.movement;

import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;

import fnh.a.e.aim.Candidate;
import fnh.a.e.aim.Distribution;

/**
	 * The safest acceptable points on the circle around the wave center.
	 * <p>
	 * A point is acceptable when it is on the battlefield and the
	 * {@link PointPredicate} accepts it; it is rated by the wave's bins
	 * around its angle.
	 */
	final class CandidatePoints {

		/** The point of an angle, filled on construction. */
		final double[] xs = new double[51];
		final double[] ys = new double[51];

		private final double[] scores = new double[51];
		private final double angleStep;
		private final double[] chosenAngles;
		private int chosenCount;

		CandidatePoints(final Candidate wave, final double distance, final int count, final Battlefield bf,
				final PointPredicate acceptable) {
			final double angleUnit = wave.maxEscape();
			// The angle that 18 units span at this radius, in the wave's angle units; at radius
			// 400 this is atan(0.045) ≈ 0.045 radians before the division.
			angleStep = Math.atan(18 / distance) / angleUnit;
			chosenAngles = new double[count];
			final var waveBins = wave.bins();
			for (int i = 0; i < 51; i++) {
				final double angle = Distribution.binAngle(i);
				final double arcAngle = wave.fireAngle() + wave.direction() * angle * angleUnit;
				xs[i] = wave.originX() + distance * sin(arcAngle);
				ys[i] = wave.originY() + distance * cos(arcAngle);
				// Infinity marks a point as unusable, and nextCandidate skips such points.
				scores[i] = bf.contains(xs[i], ys[i], 40) && acceptable.test(xs[i], ys[i])
						? waveBins.massBetween(angle - angleStep, angle + angleStep)
						: Double.POSITIVE_INFINITY;
			}
		}

		/**
		 * The next safest point at least two steps away from the points chosen before.
		 *
		 * @return the index to {@link #xs} and {@link #ys}, or {@code -1}
		 * without a point
		 */
		int nextCandidate() {
			// All requested points chosen
			if (chosenCount >= chosenAngles.length) {
				return -1;
			}

			// The safest point not too close to a chosen one
			int safest = -1;
			for (int i = 0; i < 51; i++) {
				if (scores[i] != Double.POSITIVE_INFINITY) {
					var free = true;
					for (int j = 0; j < chosenCount; j++) {
						// Angles within two steps of a chosen angle are excluded, so the
						// ±angleStep risk windows of chosen points never overlap.
						if (abs(Distribution.binAngle(i) - chosenAngles[j]) < 2 * angleStep) {
							free = false;
						}
					}
					if (free && (safest < 0 || scores[i] < scores[safest])) {
						safest = i;
					}
				}
			}
			// Fewer than count points can come back once every remaining point is unusable or too
			// close.
			if (safest < 0) {
				return -1;
			}
			chosenAngles[chosenCount++] = Distribution.binAngle(safest);
			// This could otherwise be the best point again for every call
			scores[safest] = Double.POSITIVE_INFINITY;
			return safest;
		}
	}
