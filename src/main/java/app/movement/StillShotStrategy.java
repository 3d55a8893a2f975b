/*
 * Predicts when the enemy gun next fires and rewards plans that stand still in the turns just
 * before that shot. planShot runs each turn and sets the shot step, the fire tick and the
 * per-bucket scores. score and fireTime read that state for each candidate, so they must follow
 * planShot in the same turn. recordChoice and the shared stats count how often the chosen plan
 * stood still long enough.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.gunstats.BulletMath;
import fnh.mega.gunstats.flight.FlightTime;
import fnh.mega.movement.aim.AimModels;
import fnh.a.e.aim.FiringSolver;
import fnh.a.e.aim.SharpAimModel;
import fnh.mega.tracking.Enemy;

import robocode.Rules;

/**
 * Standing still for the enemy's next shot.
 * <p>
 * {@link #planShot} finds the step of a plan at which the enemy's gun is expected
 * to fire; a candidate is scored by how many turns it stands still up to that step.
 *
 * @see SharpAimModel
 */
public final class StillShotStrategy implements SafetyStrategy {

	static final boolean stillShotEnabled = SharpAimModel.moveSharp
			&& ExperimentSwitches.getString("move.stillShot", "true").equals("true");

	/** The step of the plan at which the enemy's gun is expected to fire, or -1 without one. */
	private int shotIndex = -1;

	/** The score per bucket of still turns. */
	private final double[] offsets = new double[4];

	/** The still turns before the plan starts. */
	private int shieldPhases;

	private int reactionTurns;

	/** The tick at which the enemy's gun is expected to fire, or {@link Long#MIN_VALUE}. */
	private long fireTick = Long.MIN_VALUE;

	static final int coolBy = ExperimentSwitches.getInt("shield.coolBy", 1);

	private static final StillShotStats stats = new StillShotStats();

	@Override
	public String name() {
		return "still";
	}

	/**
	 * Plans the still shot for this turn.
	 *
	 * @param time        the current tick
	 * @param enemy       the enemy, may be {@code null}
	 * @param coolingRate the gun cooling rate per tick
	 * @param distance    the distance to the enemy
	 * @param enabled     whether a still shot is wanted
	 */
	public void planShot(final long time, final Enemy enemy, final double coolingRate, final double distance, final boolean enabled) {
		// Cleared first, so a turn without a plan never reuses the previous turn's shot.
		shotIndex = -1;
		fireTick = Long.MIN_VALUE;
		if (stillShotEnabled && enemy != null && !(enemy.energy() <= 0) && enabled) {
			final SharpAimModel model = AimModels.sharpModel();
			// Example: gun heat 0.5 with cooling 0.1 per tick gives 5; the 1e-9 stops a rounding
			// result such as 5.0000000001 from becoming 6.
			final int turnsToFire = (int) Math.ceil(enemy.gunHeat() / coolingRate - 1e-9);
			// fireTick is kept even when the index check below returns, so the standing branch of
			// fireTime can still use it.
			fireTick = time + turnsToFire;
			reactionTurns = model.reactionTurns();
			final int index = turnsToFire - reactionTurns;
			if (index < 1) {
				return;
			}
			final double power = enemy.bulletPower() > 0 ? enemy.bulletPower() : 2.0;
			final double factor = BulletMath.powerFactor(power);
			// value scales the hit rates into scores. offsets[0] is never written and stays zero,
			// so plans in bucket 0 score nothing.
			final double value = (FlightTime.ticks(distance, power) + model.flightOffset() - 1.0) * factor - FiringSolver.bulletPower();
			for (int bucket = 1; bucket < 4; bucket++) {
				offsets[bucket] = model.hitRate(bucket) * value;
			}
			shieldPhases = model.stillTurns();
			shotIndex = index;
			stats.plans++;
			stats.rateSum += offsets[3];
		}
	}

	/**
	 * The tick derived from the expected fire tick and the bullet flight over
	 * {@code distance}, or {@link Long#MAX_VALUE} without one. Standing still with
	 * a non-negative {@link #coolBy}, it is the fire tick plus {@link #coolBy}.
	 */
	long fireTime(final Candidate candidate, final long time, final double distance, final double bulletPower, final boolean standing) {
		final long tick;
		if (standing) {
			if (fireTick == Long.MIN_VALUE) {
				return Long.MAX_VALUE;
			}
			tick = fireTick;
			if (coolBy >= 0) {
				// With the default coolBy of 1, the result is simply the fire tick plus one; a
				// negative coolBy falls through to the flight-time formula below.
				return tick + coolBy;
			}
		} else {
			if (shotIndex < 0 || candidate == null || candidate.trail() == null || shotIndex >= candidate.trail().size()) {
				return Long.MAX_VALUE;
			}
			final int bucket = SharpAimModel.distanceBucket(countSafeSteps(candidate.trail()));
			// Only plans that stand still long enough for bucket 3 get a time.
			if (bucket != 3 || offsets[bucket] <= 0) {
				return Long.MAX_VALUE;
			}
			// In the same turn as planShot, this equals fireTick, since shotIndex is turnsToFire
			// minus reactionTurns.
			tick = time + shotIndex + reactionTurns;
		}
		final double bulletSpeed = Rules.getBulletSpeed(bulletPower > 0 ? bulletPower : 2.0);
		// Example: with both powers at 2, both bullet speeds are 14, so distance 400 gives (400 −
		// 80) / 14 ≈ 22.9, and tick 100 yields floor(122.9) − 2 = 120.
		return (long) Math.floor(tick
				+ (distance - 40.0 * (1.0 + bulletSpeed / Rules.getBulletSpeed(FiringSolver.bulletPower()))) / bulletSpeed) - 2L;
	}

	/** Counts a plan that stands still up to the shot for at least the last bucket limit. */
	void recordChoice(final Candidate candidate) {
		if (shotIndex >= 0 && candidate != null && candidate.trail() != null && shotIndex < candidate.trail().size()
				&& countSafeSteps(candidate.trail()) >= SharpAimModel.bucketLimits[SharpAimModel.bucketLimits.length - 1]) {
			stats.longStills++;
		}
	}

	static String summary() {
		return stats.summary();
	}

	@Override
	public double score(final Candidate candidate, final MovePlanner planner) {
		if (shotIndex < 0) {
			return 0;
		}
		final Trail trail = candidate.trail();
		if (shotIndex >= trail.size()) {
			return 0;
		}
		// Offsets left from an earlier turn are never read, because planShot resets shotIndex.
		return offsets[SharpAimModel.distanceBucket(countSafeSteps(trail))];
	}

	/**
	 * The still steps right before the shot; when the plan stands still all the way
	 * from its start, the still turns before it count as well.
	 */
	private int countSafeSteps(final Trail trail) {
		int safeSteps = 0;
		int i;
		// Walks back from the shot step while the speed is at most 1, stopping at step 1; step 0
		// itself is never tested.
		for (i = shotIndex; i >= 1 && Math.abs(trail.velocityAt(i)) <= 1.0; i--) {
			safeSteps++;
		}
		// Example: with shotIndex 3 and steps 3, 2 and 1 all still, i reaches 0 and shieldPhases
		// is added; if step 2 moves, the count is 1.
		return i == 0 ? safeSteps + shieldPhases : safeSteps;
	}

}
