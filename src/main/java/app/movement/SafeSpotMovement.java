/*
 * Builds movement candidates that dodge the nearest wave. Each one reaches a low-risk point on the
 * circle around the wave's center through our position before the wave arrives, waits for it to
 * pass, then orbits. For each such point it may also plan a follow-up move to a low-risk point of
 * the next wave to reach that spot, giving two-stage candidates. CandidatePoints picks and rates
 * the points, and each plan chains going to a target, stopping until a wave has passed, and an
 * orbit.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.List;

/**
 * Generates candidates moving to the safest spots on the circle of the nearest wave,
 * optionally followed by a safe spot on the circle of a second wave.
 */
public final class SafeSpotMovement implements CandidateGenerator {

	/** How many different safe spots to evaluate for the wave. */
	public static final int safeSpots = ExperimentSwitches.getInt("move.safeSpots", 3);
	/** How many different safe spots to evaluate for the secondary wave. */
	public static final int secondarySafeSpots = ExperimentSwitches.getInt("move.safeSpots2", 2);

	@Override
	public void generate(final Surfer planner, final List candidates) {
		final fnh.a.e.aim.Candidate nearestWave = planner.nearestWave;
		// A wave without bins gives nothing to rate points by, and a safeSpots of zero or less
		// turns the generator off.
		if (safeSpots <= 0 || nearestWave == null || nearestWave.bins() == null) {
			return;
		}
		final double originX = nearestWave.originX();
		final double originY = nearestWave.originY();

		final double distanceToWaveCenter = planner.me.distanceTo(originX, originY);
		final double waveSpeed = nearestWave.speed();
		final double safetyDistance = distanceToWaveCenter - nearestWave.distanceAt(planner.me.time);
		// Ticks until the wave front reaches us. Example: 300 from the center, with radius 220 and
		// speed 14, gives 80 / 14 ≈ 5.7.
		final double delay = safetyDistance / waveSpeed;

		// Skip waves arriving within two ticks and waves whose center is too close
		if (delay < 2 || distanceToWaveCenter < 36) {
			return;
		}

		// How far the target may lie from us: 8 units for each tick of delay beyond the first. A
		// delay of 5.7 allows about 37.7, and since delay is at least 2 here, the allowance is at
		// least 8.
		final double allowedDistanceError = Math.max(0, (delay - 1) * 8);

		// Points on the wave's circle through our position, reachable before the wave
		final CandidatePoints safestPoints = new CandidatePoints(nearestWave, distanceToWaveCenter, safeSpots,
				planner.field, (x, y) -> planner.me.distanceTo(x, y) <= allowedDistanceError);

		for (int i = safestPoints.nextCandidate(); i >= 0; i = safestPoints.nextCandidate()) {
			final double safeX = safestPoints.xs[i];
			final double safeY = safestPoints.ys[i];

			if (secondarySafeSpots > 0) {
				// Secondary plans are added for every chosen spot, even one we already stand on.
				// Their first stage must end by the absolute tick at which the nearest wave
				// reaches us.
				addSecondarySpots(safeX, safeY, planner, nearestWave, planner.me.time + (long) Math.ceil(delay), candidates);
			}

			if (planner.me.distanceTo(safeX, safeY) < 5) {
				// We are there: no generation needed
				continue;
			}

			// Here the delay is passed as a count of ticks; buildPrimaryWave adds the current time
			// itself.
			candidates.add(buildPrimaryWave(safeX, safeY, planner, nearestWave, (long) Math.ceil(delay)));
		}
	}

	/**
	 * Adds safe spots on the circle of a second wave to the candidate list.
	 *
	 * @param primaryX the x position of the already selected primary safe spot
	 * @param primaryY the y position of the already selected primary safe spot
	 * @param planner the move planner
	 * @param nearestWave the most dangerous wave
	 * @param togo the tick by which the primary safe spot is to be reached
	 * @param candidates the list of candidates generated so far (the new ones are appended)
	 */
	private static void addSecondarySpots(final double primaryX, final double primaryY, final Surfer planner,
			final fnh.a.e.aim.Candidate nearestWave, final long togo, final List<Candidate> candidates) {
		// The radius at which the nearest wave front is a robot diagonal past the primary spot;
		// allowedTraversalStart is the tick it gets there, counted from the wave's fire time.
		final double toAllowed = distance(primaryX, primaryY, nearestWave.originX(), nearestWave.originY())
				+ StopCondition.diagonal;
		final double allowedTraversalStart = nearestWave.fireTime() + toAllowed / nearestWave.speed();

		// The second wave is the earliest one to reach the primary spot after the nearest wave has passed it
		fnh.a.e.aim.Candidate secondWave = null;
		double nearestDelay = Double.POSITIVE_INFINITY;

		for (final fnh.a.e.aim.Candidate tempWave : (List<fnh.a.e.aim.Candidate>) planner.waves) {
			if (tempWave != nearestWave && tempWave.bins() != null) {
				final double distance = distance(primaryX, primaryY, tempWave.originX(), tempWave.originY());
				if (tempWave.fireTime() + (distance + StopCondition.diagonal) / tempWave.speed() <= allowedTraversalStart) {
					continue; // passes before the nearest wave has
				}
				// An absolute tick: the fire time plus the ticks the wave needs to reach the spot,
				// so nearestDelay ends as the earliest such arrival.
				final double delay = tempWave.fireTime() + distance / tempWave.speed();
				if (delay < nearestDelay) {
					secondWave = tempWave;
					nearestDelay = delay;
				}
			}
		}

		if (secondWave == null) {
			// No second wave available, abort
			return;
		}
		final double distanceToSecondWaveCenter = distance(primaryX, primaryY, secondWave.originX(), secondWave.originY());
		if (distanceToSecondWaveCenter < 36) {
			// too close to the second wave center: no point going there
			return;
		}

		// How far from the primary spot the second spot may be, for the ticks between the two waves
		final double allowedDistanceError = Math.max(5, (nearestDelay - Math.ceil(allowedTraversalStart) - 1) * 8 - 28);

		final CandidatePoints safestPoints = new CandidatePoints(secondWave, distanceToSecondWaveCenter,
				secondarySafeSpots, planner.field,
				(x, y) -> distance(primaryX, primaryY, x, y) <= allowedDistanceError);

		boolean hasAdded = false;
		for (int i = safestPoints.nextCandidate(); i >= 0; i = safestPoints.nextCandidate()) {
			final double safeX = safestPoints.xs[i];
			final double safeY = safestPoints.ys[i];

			final boolean atPrimary = distance(primaryX, primaryY, safeX, safeY) < 5;
			// Staying put dodges both waves. Only the first such point is kept, and it is planned
			// at exactly the primary coordinates.
			if (atPrimary) {
				// We are there: we dodge both waves at the primary x,y position
				if (!hasAdded) {
					hasAdded = true;
				} else {
					// Only one candidate staying at the primary spot
					continue;
				}
			}

			candidates.add(buildSecondaryWave(primaryX, primaryY, nearestWave, togo,
					atPrimary ? primaryX : safeX, atPrimary ? primaryY : safeY,
					secondWave, (long) Math.ceil(nearestDelay), planner));
		}
	}

	private static Candidate buildSecondaryWave(final double primaryX, final double primaryY,
			final fnh.a.e.aim.Candidate nearestWave, final long togo, final double safeX, final double safeY,
			final fnh.a.e.aim.Candidate secondWave, final long togo2, final Surfer planner) {
		// Try to orbit after hitting the two waves
		final double waveOrbitalAngle = StrictMath.atan2(primaryX - planner.centerX, primaryY - planner.centerY);
		final double secondaryDirection = StrictMath.atan2(safeX - primaryX, safeY - primaryY);
		// The sign of the sine tells on which side of the line from the field center through the
		// primary spot the second spot lies, and sets the orbit direction: 1 when it is zero or
		// more, otherwise -1.
		final int secondaryOrbit = StrictMath.sin(secondaryDirection - waveOrbitalAngle) >= 0 ? 1 : -1;

		final StopCondition firstWaveCondition = StopCondition.untilOutrun(
				nearestWave.originX(), nearestWave.originY(), nearestWave.fireTime(), nearestWave.speed());
		final StopCondition secondWaveCondition = StopCondition.untilOutrun(
				secondWave.originX(), secondWave.originY(), secondWave.fireTime(), secondWave.speed());
		// The steps run in order: go to the primary spot until within 5 or tick togo, wait for the
		// nearest wave to pass, go to the second spot until within 5 or tick togo2, wait for the
		// second wave, then orbit.
		final Plan planBuilder = Plan.builder()
				.add(new GoToDrive(primaryX, primaryY, 8.0), StopCondition.untilNear(primaryX, primaryY, 5, togo))
				.add(StopDrive.STOP, firstWaveCondition)
				.add(new GoToDrive(safeX, safeY, 8.0), StopCondition.untilNear(safeX, safeY, 5, togo2))
				.add(StopDrive.STOP, secondWaveCondition)
				.build(planner.createOrbit(secondaryOrbit));
		return new Candidate("safe2", planBuilder);
	}

	private static Candidate buildPrimaryWave(final double safeX, final double safeY,
			final Surfer planner, final fnh.a.e.aim.Candidate nearestWave, final long togo) {
		// Try to orbit after hitting the fastest wave
		final double waveOrbitalAngle = StrictMath.atan2(planner.me.x - planner.centerX, planner.me.y - planner.centerY);
		final double secondaryDirection = StrictMath.atan2(safeX - planner.me.x, safeY - planner.me.y);
		final int secondaryOrbit = StrictMath.sin(secondaryDirection - waveOrbitalAngle) >= 0 ? 1 : -1;
		final StopCondition waveCondition = StopCondition.untilOutrun(
				nearestWave.originX(), nearestWave.originY(), nearestWave.fireTime(), nearestWave.speed());
		final Plan planBuilder = Plan.builder()
				.add(new GoToDrive(safeX, safeY, 8.0), StopCondition.untilNear(safeX, safeY, 5, planner.me.time + togo))
				.add(StopDrive.STOP, waveCondition)
				.build(planner.createOrbit(secondaryOrbit));
		return new Candidate("safe", planBuilder);
	}

	private static double distance(final double x1, final double y1, final double x2, final double y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}
}
