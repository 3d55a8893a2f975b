/*
 * Handles the planner's standing-still mode. stillPath builds and simulates a plan that only
 * stops. The lane, a WaveGun, uses it to pick fire waves, gun angles and hit times, and these are
 * combined with StillShotStrategy's expected enemy fire time. steer turns the robot perpendicular
 * to the field center. While the robot stands with a wave near, steer returns a small sideways
 * step and remembers where the first step began, so later turns drive back there once no wave can
 * reach.
 */
package app.movement;

import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static robocode.util.Utils.normalRelativeAngle;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.geometry.AngleMath;
import fnh.a.gunstats.PlanResult;
import fnh.a.e.aim.ShieldTracer;
import fnh.mega.movement.aim.Wave;
import app.shield.ShieldStrategy;
import app.shield.Stance;
import fnh.mega.tracking.Enemy;

import java.util.List;

/**
 * Standing still: plans the still path and, while standing, steps sideways
 * when a wave is near, then walks back to where the step started.
 */
final class Sidestepper {

	/** Whether always standing still. */
	static final boolean standStill = ExperimentSwitches.getString("move.standStill", "false").equals("true");
	/** Whether sidesteps are allowed at low speed and walked back afterwards; off at zero or below. */
	static final double wiggleAmount = ExperimentSwitches.getDouble("shield.wiggle", 0.4);
	/** Whether the sidesteps alternate between the sides. */
	static final boolean alternate = ExperimentSwitches.getString("shield.alternate", "true").equals("true");
	/**
	 * Starts at -1, so the first alternating step tries side 1, the front.
	 */
	private int lastSide = -1;
	private boolean wiggling;
	private double anchorX, anchorY;
	/**
	 * Shared by all instances and reported only through describe.
	 */
	private static long sidesteps;

	private final WaveGun lane = new WaveGun();
	private final StillShotStrategy stillStrategy;
	private final BattleField safety;

	/**
	 * One trail is reused by every still candidate, and each stillPath call simulates into it
	 * again.
	 */
	private final Trail tracker = new Trail(Planner.HORIZON);

	Sidestepper(final StillShotStrategy stillStrategy, final BattleField safety) {
		this.stillStrategy = stillStrategy;
		this.safety = safety;
	}

	/**
	 * @return whether standing still, by the switch or by the shield stance
	 */
	static boolean isStandingStill() {
		return standStill || ShieldStrategy.getStance() == Stance.STILL;
	}

	/**
	 * Passes the waves on to the lane, with the number of turns beyond the
	 * first that covering {@code start} at {@code speed} per turn takes.
	 *
	 * @param candidates the waves
	 * @param state   the robot now
	 * @param start   the distance to cover
	 * @param speed   the distance covered per turn
	 * @param arrived passed on to the lane
	 */
	void planWiggle(final List<Wave> candidates, final MoveState state, final double start, final double speed, final boolean arrived) {
		// Example: start 20 at speed 8 gives 12 / 8 = 1.5, so 2. The 1e-9 stops a quotient that
		// lands a rounding error above a whole number from counting an extra turn. speed must be
		// positive.
		final int riskyTiming = (int) Math.ceil(Math.max(0, start - speed) / speed - 1e-9);
		lane.updateWaves(candidates, state, riskyTiming, arrived, safety);
	}

	/** The still candidate when standing still, otherwise {@code base}. */
	Candidate stillPath(final Candidate base, final MoveState state) {
		if (!isStandingStill()) {
			return base;
		}
		final var still = Plan.builder().append(StopMove.INSTANCE);
		final var stillCandidate = new Candidate("still", still);
		stillCandidate.setTrail(tracker);
		still.simulate(state, 0, Planner.HORIZON, safety, tracker);
		return stillCandidate;
	}

	PlanResult planStillPath(final Candidate base, final List<Wave> candidates, final MoveState state, final MoveState simState, final double start) {
		return lane.chooseFireWave(stillPath(base, state), candidates, simState, start, safety);
	}

	/**
	 * The gun angle for the still path: the lane's, or else the direction to the
	 * enemy when the still shot can be fired; NaN otherwise.
	 */
	double stillCost(final Candidate base, final List<Wave> candidates, final MoveState state, final MoveState simState, final Enemy enemy) {
		final var still = stillPath(base, state);
		final var gunCost = lane.bestGunAngle(still, candidates, simState, safety);
		if (!Double.isNaN(gunCost)) {
			return gunCost;
		}
		// The distance is measured from the current state, while the returned angle starts from
		// simState.
		final double distance = Math.hypot(enemy.position().x() - state.x, enemy.position().y() - state.y);
		if (stillStrategy.fireTime(still, state.time, distance, enemy.bulletPower(), isStandingStill()) == Long.MAX_VALUE) {
			return Double.NaN;
		}
		return AngleMath.directionAngle(simState.x, simState.y, enemy.position().x(), enemy.position().y());
	}

	/**
	 * The earlier of the lane's earliest hit time on the still path and the
	 * still strategy's fire time.
	 */
	long stillTicks(final Candidate base, final List<Wave> candidates, final MoveState state, final Enemy enemy) {
		final var still = stillPath(base, state);
		final long shape = lane.earliestHitTime(still, candidates, safety);
		final double distance = Math.hypot(enemy.position().x() - state.x, enemy.position().y() - state.y);
		// A fire time of Long.MAX_VALUE means no expected shot, so the lane's time is returned.
		return Math.min(shape, stillStrategy.fireTime(still, state.time, distance, enemy.bulletPower(), isStandingStill()));
	}

	/**
	 * How to drive this turn: turned perpendicular to the center, stepping
	 * sideways when standing and a wave is near, and back towards the spot
	 * of the first step afterwards.
	 */
	Driver steer(final MovePlanner planner, final Candidate winner, final List<Wave> candidates) {
		final var state = planner.state;
		if (!planner.enabled) {
			return StopMove.INSTANCE;
		}
		double relative = normalRelativeAngle(AngleMath.directionAngle(state.x, state.y, planner.centerX, planner.centerY) + PI / 2 - state.heading);
		// Either end of the robot may face the turn direction
		if (relative > PI / 2) {
			relative -= PI;
		}
		if (relative < -PI / 2) {
			relative += PI;
		}
		double steping = 0;
		// Only whether wiggleAmount is above zero matters here; when it is, speeds up to the
		// safety margin also count as standing.
		final boolean standing = state.velocity == 0 || wiggleAmount > 0 && abs(state.velocity) <= WaveGun.safetyMargin + 1e-9;
		// A step is taken only within 5 degrees of the perpendicular heading, so the step runs
		// along the direction around the center.
		if (standing && abs(relative) < Math.toRadians(5)
				&& lane.hasNearWave(stillPath(winner, state), candidates, state)) {
			final boolean frontFree = safety.contains(state.x + sin(state.heading) * 30, state.y + cos(state.heading) * 30, 18);
			// Side 1 steps forward and -1 steps back; the check looks 30 units ahead with an 18
			// margin.
			int side = frontFree ? 1 : -1;
			if (alternate) {
				final boolean backFree = safety.contains(state.x - sin(state.heading) * 30, state.y - cos(state.heading) * 30, 18);
				// The other side than last time, if there is room
				side = -lastSide;
				// When both ends are blocked, the two checks leave side at 1: 1 becomes -1, then
				// -1 becomes 1 again.
				if (side > 0 && !frontFree) {
					side = -1;
				}
				if (side < 0 && !backFree) {
					side = 1;
				}
				lastSide = side;
			}
			steping = side * WaveGun.safetyMargin;
			// The spot to walk back to
			if (wiggleAmount > 0 && !wiggling) {
				wiggling = true;
				anchorX = state.x;
				anchorY = state.y;
			}
			sidesteps++;
		} else if (wiggleAmount > 0 && wiggling) {
			// Back towards the spot the steps started at
			final double along = (anchorX - state.x) * sin(state.heading) + (anchorY - state.y) * cos(state.heading);
			final double sideways = Math.hypot(anchorX - state.x, anchorY - state.y);
			if (abs(along) < 1e-9 || sideways > 2 * WaveGun.safetyMargin + 1e-6) {
				// Home, or too far from it: the wiggle is over
				wiggling = false;
			} else if (!lane.hasReachableWave(stillPath(winner, state), candidates)) {
				// Driving back waits until no wave can still reach the still path; until then the
				// step is zero and the anchor is kept.
				steping = along;
			}
		}
		if (ShieldTracer.traceEnabled) {
			for (var wave : candidates) {
				// The negated test also treats a NaN lateral distance as close. The tags are 15
				// for a full sidestep, 16 when not standing, 17 when not within 5 degrees, and 18
				// otherwise.
				if (wave.isActive() && !wave.isResolved() && !(WaveGun.lateralDistance(wave, state) >= WaveGun.safetyMargin)) {
					// Tags the close waves with the sidestep decision
					ShieldTracer.markTag(wave,
							steping != 0 && abs(steping) == WaveGun.safetyMargin ? 15 : !standing ? 16 : abs(relative) >= Math.toRadians(5) ? 17 : 18);
				}
			}
		}
		// Copied into final locals because the returned lambda can capture only effectively final
		// variables.
		final double turnAngle = relative;
		final double sideOffset = steping;
		return (st, command) -> command.set(turnAngle, sideOffset, 8.0);
	}

	static String describe() {
		return StillShotStrategy.summary() + "; " + WaveGun.statsSummary() + "; sidesteps " + sidesteps;
	}

}
