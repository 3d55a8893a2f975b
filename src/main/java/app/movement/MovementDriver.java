/*
 * Runs the robot's movement once per turn and checks it afterwards. tick reads the robot state,
 * updates the wave store, shadow waves and danger terms, then drives one of three ways: straight
 * at the navigator's center point when ramming is allowed, the planner's chosen candidate, or a
 * sidestep steer while standing still. After the command is applied, the same physics step
 * predicts next tick's state. The following tick compares the real state with that prediction and
 * with a copy of the chosen candidate's path, and drops the current target on a mismatch or an
 * excused tick. Bullet and round callbacks feed the bullet gain models, the gate decision and the
 * logs, while paint and paintInspection draw the overlay and a click-to-inspect card.
 */
package app.movement;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import aim.gun.TreeFeatureBuilder;
import fnh.a.gunstats.PlanResult;
import fnh.a.gunstats.RoundStats;
import fnh.bot.hud.Layer;
import fnh.hud.Overlay;
import fnh.a.e.aim.AngleRange;
import fnh.a.e.aim.DangerAudit;
import fnh.a.e.aim.GhostWaves;
import fnh.a.e.aim.ShadowTracker;
import fnh.a.e.aim.ShadowValue;
import fnh.a.e.aim.SharedStats;
import fnh.a.e.aim.SharpAimModel;
import fnh.bot.movement.aim.Wave;
import fnh.a.e.aim.WaveDanger;
import fnh.a.e.bulletgain.BulletGain;
import fnh.a.e.bulletgain.BulletGainScorer;
import fnh.a.e.bulletgain.BulletGainShadow;
import fnh.bot.movement.bulletgain.BulletGateDecision;
import fnh.bot.movement.bulletgain.SpreadModel;
import fnh.round.BaseRobot;
import app.shield.Phase;
import app.shield.PhaseTracker;
import fnh.bot.tracking.EnemySnapshot;
import fnh.a.tracking.EnemyTracker;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import robocode.Bullet;
import robocode.Rules;

/**
 * Movement policy. Picks among candidate driver plans with a combined danger
 * function, drives the chosen plan, and checks each tick that the predicted
 * state matches what actually happened.
 */
public class MovementDriver {
	// switch margin used while enemy waves are in the air
	static final double holdMargin = ExperimentSwitches.getDouble("move.holdMargin", 0.81);
	private final Logger log = Logger.getInstance();

	private final BaseRobot robot;
	private final EnemyTracker sensors;
	private final BattleField field;
	private final Random random = new Random();

	private final BulletGainScorer dangerModel = new BulletGainScorer();
	private final SpreadModel energyModel = new SpreadModel();
	private final StillShotStrategy dangerTracker = new StillShotStrategy();
	private final Sidestepper escapePlanner;
	/**
	 * Phase tracker: isArmed decides active at the start of every tick, and getPhase must report
	 * RAM before shouldRam allows ramming.
	 */
	private final PhaseTracker state;
	/**
	 * Refreshed each tick. When false, the danger model weight is forced to 0, the hold margin is
	 * not used, and getMovementPlan, getPredictedDanger and getTimeToHit return their not-planning
	 * values.
	 */
	private boolean active = true;

	/**
	 * Read once per instance in the constructor. It gates dangerModel's weight and is reported
	 * with each shot to BulletGateDecision.
	 */
	private final boolean enabled;

	/**
	 * Sums the bullet damage of every bullet passed to onBulletFired, while damageDealt sums
	 * onOwnBulletFired bullets. Both are handed to BulletGateDecision.recordRound at round end.
	 */
	private double damageTaken;
	private double damageDealt;

	// candidate generators and danger function terms
	private final Planner strategies = new Planner(
			List.of(new SurfGenerator(), new RandomCandidates(), new SteeringCandidates(), new SafeSpotMovement()),
			PursuitTerm.DANGER_ENABLED
					? List.of(new WallCriterion(), new WaveDanger(), dangerModel, energyModel, new PursuitTerm(), dangerTracker)
					: List.of(new WallCriterion(), new WaveDanger(), dangerModel, energyModel, dangerTracker));

	private final SharedStats waves;
	private final GhostWaves shadows;
	private final AngleRange scratch = new AngleRange();

	private final BulletGainShadow recorder = new BulletGainShadow();
	private final ShadowValue bulletHits = new ShadowValue();
	private final ShadowTracker bulletLog = new ShadowTracker();
	private final BulletGain observer = new BulletGain();
	/**
	 * Stays null until setContext is called, and is passed unchanged to every model and shadow
	 * call.
	 */
	private TreeFeatureBuilder context;

	/**
	 * Wall time of the last updateMovement call only; updateModels and updateTiming are timed
	 * separately in moveNanos.
	 */
	private long lastTickNanos;
	/**
	 * Reset by updateModels (to 0 while ramming) and then added to by updateTiming, so
	 * updateTiming's time only counts when it runs after updateModels in the same turn.
	 */
	private long moveNanos;

	// --- state bookkeeping & per-tick diagnostics ---

	// our state this tick
	private final MoveState current = new MoveState();
	// our predicted state, advanced once per turn
	private final MoveState expected = new MoveState();
	// scratch state for path comparisons
	private final MoveState pathExpected = new MoveState();
	// what the driver tells us to set this turn
	private final Command command = new Command();
	/**
	 * False until the first updateMovement finishes, so checkMismatch does not compare against an
	 * expected state that was never predicted.
	 */
	private boolean started;

	/**
	 * Set after the command is applied, so a tick that follows death is excused from the mismatch
	 * check.
	 */
	private boolean robotDead;
	/**
	 * Value returned by Physics.advance for the last prediction. On the next tick it is added to
	 * stats.wallDamage when the enemy snapshot reports isClockwise.
	 */
	private double score;
	private Candidate currentTarget;

	// copy of the current candidate's path, for path checks
	private final Trail pathFollower = new Trail(Planner.HORIZON);
	// ramming mode
	private boolean ramming;
	/**
	 * Reused while the navigator's center stays put, and rebuilt only when that point moves.
	 */
	private GoToTarget rammingTarget;
	/**
	 * Starts far in the past so that current.time - lastHitTime > 1 holds from the first tick.
	 * After isStraight sets it, the next tick is excused from the check.
	 */
	private long lastHitTime = -1000;
	// smoothed enemy approach speed, kept across rounds
	private static double smoothedDirection;
	/**
	 * Static like smoothedDirection, so the counters accumulate over every round until writeReport
	 * runs at battle end.
	 */
	private static final MovementStats stats = new MovementStats();
	// wave or candidate being inspected, for tooltips
	private Wave inspectedWave;
	private Candidate inspectedTarget;
	private double inspectX;
	private double inspectY;

	private long inspectTime;
	// what the inspected item last showed, frozen when it disappears
	private List inspectLines;
	private boolean inspectGone;
	/**
	 * Screen rectangle of the card from the last paintInspection. paint and updateInspection use
	 * it so that hovering over the card does not retarget and a click on the card closes it.
	 */
	private int[] inspectBounds;
	// tooltip lines for what the cursor hovers this tick, if any
	private List debugLines = Collections.emptyList();

	/**
	 * The field is built first because the sidestep planner, the wave store and the shadow waves
	 * all take it. The gate decision is read once here and sets the initial danger weight.
	 */
	public MovementDriver(BaseRobot robot, EnemyTracker sensors, PhaseTracker state) {
		this.robot = robot;
		this.sensors = sensors;
		this.state = state;
		this.field = BattleField.of(robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
		this.escapePlanner = new Sidestepper(dangerTracker, field);
		PlanStats.reset();
		this.waves = new SharedStats(field);
		this.shadows = new GhostWaves(waves, field);
		this.enabled = BulletGateDecision.updateGate();
		dangerModel.setWeight(enabled ? 1.86 : 0.0);
	}

	/** Sets the feature builder handed to the models. */
	public void setContext(TreeFeatureBuilder context) {
		this.context = context;
	}

	/**
	 * active is refreshed before updateMovement reads it. Only the movement step is timed, and
	 * both total and worst times go into the static stats.
	 */
	public void tick() {
		active = state.isArmed();
		if (!active) stats.unableToFire++;
		long startNanos = System.nanoTime();
		updateMovement();
		long movementNanos = System.nanoTime() - startNanos;
		lastTickNanos = movementNanos;
		stats.turns++;
		stats.driveNanos += movementNanos;
		stats.worstNanos = Math.max(stats.worstNanos, movementNanos);
	}

	/**
		Expected damage from the incoming waves along the current plan's path,
		or 0 when there is no current path.
	 */
	public double expectedDamage() {
		// Sums, for each incoming wave, its danger over the current path times its bullet damage.
		// For example, a power 3 wave has damage 4*3 + 2*(3-1) = 16, so a path danger of 0.25 adds
		// 4.
		Trail pathWave = strategies.getCurrent() == null ? null : strategies.getCurrent().getWave();
		if (pathWave == null) return 0;
		double total = 0;
		for (Wave incoming : waves.getWaves()) {
			total += incoming.dangerAt(WaveDanger.fillPath(incoming, pathWave, scratch))
					* Rules.getBulletDamage(incoming.getPower());
		}
		return total;
	}

	/** Feeds this turn into the bullet gain models; skipped while ramming. */
	public void updateModels(double energyBefore) {
		// While ramming the models are not fed, and moveNanos is reset so no stale time is
		// reported.
		if (ramming) {
			moveNanos = 0;
			return;
		}
		long startNanos = System.nanoTime();
		EnemySnapshot ourWave = sensors.selectTarget();
		recorder.onTick(current, ourWave, context);
		observer.onTick(current, sensors.primaryEnemy(), context);
		observer.fireWave(current.time, strategies.getCurrent(), strategies.getCandidates(), sensors.getWaves(),
				sensors.primaryEnemy(), ourWave, context, field.getWidth(), field.getHeight());
		recorder.queueShadow(current.time, strategies.getCurrent(), strategies.getCandidates(), sensors.primaryEnemy(),
				ourWave, context, robot.getGunHeat(), robot.getGunCoolingRate(), energyBefore, field.getWidth(), field.getHeight());
		moveNanos = System.nanoTime() - startNanos;
	}

	public long bulletFlightTime(Bullet ourBullet, double minDistance) {
		EnemySnapshot ourWave = sensors.selectTarget();
		// Returns 0 when there is no bullet or no selected target. While ramming, or with no
		// current plan, the evaluation gets a null path.
		if (ourBullet == null || ourWave == null) return 0;
		Trail selected = ramming || strategies.getCurrent() == null ? null : strategies.getCurrent().getWave();
		return bulletHits.evaluate(waves.getWaves(), selected, field, ourBullet,
				ourWave.getOriginPosition().getX(), ourWave.getOriginPosition().getY(), minDistance);
	}

	public void updateTiming(long time) {
		long startNanos = System.nanoTime();
		// Its time is added to what updateModels measured this turn.
		observer.processQueue(robot.getTime(), time, context);
		moveNanos += System.nanoTime() - startNanos;
	}

	/**
	 * Counts the bullet's damage into damageTaken and reports the shot to the gate and the bullet
	 * gain observer with both flags true.
	 */
	public void onBulletFired(Bullet bullet) {
		damageTaken += Rules.getBulletDamage(bullet.getPower());
		bulletLog.markHit(bullet, robot.getTime());
		BulletGateDecision.recordShot(enabled, true);
		observer.onBulletHit(bullet, true, true);
	}

	public void onBulletHit(Bullet bullet) {
		bulletLog.markHit(bullet, robot.getTime());
		observer.onBulletHit(bullet, false, true);
		BulletGateDecision.recordShot(enabled, false);
	}

	public void onBulletMissed(Bullet bullet) {
		bulletLog.markHit(bullet, robot.getTime());
		observer.onBulletHit(bullet, false, false);
	}

	public long getTickNanos() {
		return lastTickNanos;
	}

	public long getMoveNanos() {
		return moveNanos;
	}

	private void updateMovement() {
		// Captured before current is overwritten, so the sign test below sees a reversal. For
		// example, velocities 3 then -2 give -6 < 0, while a tick at speed 0 never counts.
		double previousSpeed = current.velocity;
		current.set(robot.getX(), robot.getY(), robot.getHeadingRadians(), robot.getVelocity(), robot.getTime());
		EnemySnapshot enemy = sensors.primaryEnemy();
		if (enemy != null && enemy.isStraight()) lastHitTime = current.time;
		if (enemy != null && enemy.isClockwise()) {
			stats.wallHits++;
			stats.wallDamage += score;
		}
		if (previousSpeed * current.velocity < 0) stats.reversals++;
		// Must run after current is set and before a candidate is chosen. Clearing currentTarget
		// makes the next choice count as new, so pathFollower recopies its path.
		if (checkMismatch()) currentTarget = null;

		EnemySnapshot ourWave = sensors.selectTarget();
		// smoothed enemy approach speed
		double gbcHint = computeSmoothedDirection(ourWave);

		// A fire is recorded only on the exact tick the target's fire time equals ours.
		if (ourWave != null && ourWave.getFireTime() == current.time)
			waves.recordFire(current.time, ourWave.getOriginPosition().getX(), ourWave.getOriginPosition().getY(), ourWave.getHeading());
		// The still path and standing flag are published before waves.update runs.
		SharedStats.shared().setStillPath(
			Sidestepper.isStandingStill() ? escapePlanner.stillPath(strategies.getCurrent(), current).getPath() : null);
		SharedStats.shared().setStanding(Sidestepper.isStandingStill());
		waves.update(current, ourWave != null,
				ourWave != null ? ourWave.getOriginPosition().getX() : 0,
				ourWave != null ? ourWave.getOriginPosition().getY() : 0,
				sensors.getEnemyEnergy());

		// Rebuilt every tick. With no target the origin coordinates are passed as 0 and the flag
		// tells the planner there is no target.
		MovePlanner navigator = new MovePlanner(
				current, field,
				ourWave != null,
				ourWave != null ? ourWave.getOriginPosition().getX() : 0,
				ourWave != null ? ourWave.getOriginPosition().getY() : 0,
				waves.getWaves(), random, gbcHint
		);

		shadows.setGun(context, sensors.primaryEnemy());
		shadows.onTick(current, ourWave);
		// Taken after shadows.onTick so the navigator sees this tick's shadow waves.
		navigator.hitWaves = shadows.getWaves();
		energyModel.update(ourWave, robot.getEnergy(), robot.getGunCoolingRate(), active);
		dangerTracker.planShot(current.time, ourWave, robot.getGunCoolingRate(),
				ourWave == null ? 0 : Math.hypot(navigator.centerX - current.x, navigator.centerY - current.y), active);

		// Recomputed each tick, so the weight drops to 0 as soon as the phase tracker disarms.
		dangerModel.setWeight(enabled && active ? 1.86 : 0.0);
		dangerModel.prepare(current.time, sensors.getWaves(), sensors.primaryEnemy(), ourWave,
				context, field.getWidth(), field.getHeight());
		// holdMargin applies only while the tracker reports waves in the air and the gate and
		// arming both allow it; otherwise the planner's default margin is used.
		strategies.setMargin(((!sensors.getWaves().isEmpty()) && enabled && active) ? holdMargin : Planner.SWITCH_MARGIN);

		Driver driver;
		// Ramming needs a selected target, the RAM phase and an empty wave list, so any wave in
		// the air returns control to the planner.
		if (shouldRam(ourWave)) {
			if (!ramming) RoundStats.countRamAttempt();
			ramming = true;
			if (rammingTarget == null || rammingTarget.getX() != navigator.centerX || rammingTarget.getY() != navigator.centerY)
				rammingTarget = new GoToTarget(navigator.centerX, navigator.centerY, 8);
			// Cleared so that leaving ram mode makes the next chosen candidate count as new and
			// its path gets recopied.
			currentTarget = null;
			driver = rammingTarget;
		} else {
			ramming = false;
			bulletLog.update(waves.getWaves(), sensors.getWaves(), current.time, field);
			if (SharpAimModel.moveSharp)
				escapePlanner.planWiggle(waves.getWaves(), current, robot.getGunHeat(), robot.getGunCoolingRate(), active);
			Candidate chosen = strategies.choose(navigator);
			ShadowTracker.scoreWaves(waves.getWaves(), chosen.path, scratch);
			dangerTracker.recordHit(chosen);
			DangerAudit.audit(waves.getWaves(), chosen, strategies.getCandidates(), scratch);
			// The path is copied only when the choice changes, so pathFollower keeps the path from
			// the tick that candidate was first chosen.
			if (chosen != currentTarget) {
				currentTarget = chosen;
				pathFollower.copyFrom(chosen.path);
			}
			driver = Sidestepper.isStandingStill()
				? escapePlanner.steer(navigator, strategies.getCurrent(), waves.getWaves())
				: chosen.plan.driverAt(chosen.segment);
			// The steer does not follow the chosen path, so the target is dropped and no path
			// check is made next tick.
			if (Sidestepper.isStandingStill()) currentTarget = null;
		}
		// The command is clamped before being applied, and the same clamped command is used for
		// the prediction below.
		Physics.driveAndClamp(driver, current, command);
		command.apply(robot);

		// predict where this command takes us next tick
		expected.copyFrom(current);
		// expected starts from this tick's state and is advanced one step with the applied
		// command. checkMismatch compares it with the real state next tick.
		score = Physics.advance(expected, command, field);
		started = true;
		robotDead = robot.getEnergy() <= 0;
	}

	/** Updates the smoothed enemy approach speed and returns its positive part. */
	private double computeSmoothedDirection(EnemySnapshot trailing) {
		// With no target or no target position, the stored value is left unchanged and neither the
		// result nor the stats are updated.
		if (trailing == null || trailing.getTargetPosition() == null)
			return Math.max(0, smoothedDirection);
		double hitX = trailing.getOriginPosition().getX();
		double hitY = trailing.getOriginPosition().getY();
		double dx = current.x - hitX;
		double dy = current.y - hitY;
		double distance = Math.sqrt(dx * dx + dy * dy);
		if (distance > 0) {
			// positive when the enemy closes in on us
			double angularVelocity = ((hitX - trailing.getTargetPosition().getX()) * dx
				+ (hitY - trailing.getTargetPosition().getY()) * dy) / distance;
			// Clamped to [-8, 8] and blended in with weight 1/20. For example, from 0 with a
			// projection of 10, the value becomes 8/20 = 0.4.
			smoothedDirection += (Math.max(-8, Math.min(8, angularVelocity)) - smoothedDirection) / 20;
		}
		// Only the positive part is returned and counted, so a receding enemy gives 0.
		double gbcHint = Math.max(0, smoothedDirection);
		stats.pursuitTotal += gbcHint;
		stats.pursuitSamples++;
		if (gbcHint > 1.0) stats.pursuitAboveOne++;
		return gbcHint;
	}

	private boolean shouldRam(EnemySnapshot trailing) {
		return trailing != null
			&& state.getPhase() == Phase.RAM
			&& waves.getWaves().isEmpty();
	}

	/** Still path planned against the incoming waves, or null when not planning. */
	public PlanResult getMovementPlan(double maxSpeed) {
		// Returns null unless sharp movement is on, we are not ramming, we are armed and waves are
		// in the air.
		if (!SharpAimModel.moveSharp || ramming || !active || waves.getWaves().isEmpty()) return null;
		return escapePlanner.planStillPath(strategies.getCurrent(), waves.getWaves(), current, expected, maxSpeed);
	}

	/** Still-path cost for the current state, or NaN when not planning. */
	public double getPredictedDanger() {
		if (!SharpAimModel.moveSharp || ramming || !active) return Double.NaN;
		EnemySnapshot ourWave = sensors.selectTarget();
		if (ourWave == null) return Double.NaN;
		return escapePlanner.stillCost(strategies.getCurrent(), waves.getWaves(), current, expected, ourWave);
	}

	/** Ticks until we are first hit, or Long.MAX_VALUE. */
	public long getTimeToHit() {
		if (!SharpAimModel.moveSharp || ramming || !active) return Long.MAX_VALUE;
		EnemySnapshot ourWave = sensors.selectTarget();
		if (ourWave == null) return Long.MAX_VALUE;
		return escapePlanner.stillTicks(strategies.getCurrent(), waves.getWaves(), current, ourWave);
	}

	/** Bullet damage summed over all incoming waves. */
	public double getIncomingDamage() {
		// Ignores position and danger. For example, waves of power 2 and 1 give 10 + 4 = 14.
		double hp = 0;
		for (Wave wave : waves.getWaves()) hp += Rules.getBulletDamage(wave.getPower());
		return hp;
	}

	/**
	 * Returns the live object, which the next updateMovement overwrites.
	 */
	public MoveState getExpected() {
		return expected;
	}

	public void onRoundEnd() {
		BulletGateDecision.recordRound(damageTaken, damageDealt);
		ShadowTracker.logRound();
		shadows.logSummary();
	}

	public void onBattleEnd() {
		waves.logSummary();
		shadows.logTotals();
		recorder.report();
		ShadowValue.log();
		observer.logStats();
		energyModel.logSummary();
		stats.writeReport(log);
		log.debug(PlanStats.summary());
		log.debug("Danger decisions: " + SurfStats.report());
		log.debug(Sidestepper.describe());
		DangerAudit.logSummary();
	}

	public String getStatus() {
		// While ramming, the planner's description is followed by a ramming marker.
		return strategies.describe() + (ramming ? " \u00b7 RAMMING" : "");
	}

	// --- verification: does our chosen plan describe what physically happens? ---

	private boolean checkMismatch() {
		// Returning true here or on a mismatch makes updateMovement drop the current target.
		if (!started) return false;
		// only check a tick that follows the predicted one, with no recent
		// collision and while we are still alive
		boolean valid = current.time - lastHitTime > 1
			&& expected.time == current.time
			&& !robotDead;
		// An excused tick is counted but still returns true, so the target and path copy are
		// reset.
		if (!valid) {
			stats.excusedTicks++;
			return true;
		}

		boolean mismatched = false;
		stats.movementTicks++;
		if (!expected.sameAs(current)) {
			stats.movementMismatches++;
			mismatched = true;
			reportMismatch("tick", expected);
		}

		// did the current plan predict our current path?
		int offset = currentTarget == null ? -1 : pathFollower.indexAt(current.time);
		// Only positive offsets are checked, and a null target gives -1, which skips the path
		// check.
		if (offset > 0) {
			stats.pathTicks++;
			pathFollower.stateAt(offset, pathExpected);
			if (!pathExpected.sameAs(current)) {
				stats.pathMismatches++;
				mismatched = true;
				reportMismatch("path[" + offset + "]", pathExpected);
			}
		}
		return mismatched;
	}

	private void reportMismatch(String kind, MoveState plan) {
		double error = plan.distanceTo(current.x, current.y);
		stats.maxError = Math.max(stats.maxError, error);
		// maxError is always updated, but only the first 20 mismatches in total are logged.
		if (stats.movementMismatches + stats.pathMismatches <= 20) {
			log.warning("Movement " + kind + " mismatch, error " + error
				+ "\n  expected " + plan + "\n  actual   " + current + "\n  " + currentTarget);
		}
	}

	public void onOwnBulletFired(Bullet bullet) {
		// Its damage goes into damageDealt for the round's gate record.
		damageDealt += Rules.getBulletDamage(bullet.getPower());
		waves.recordOwnFire(bullet, robot.getTime());
	}

	public void onOwnBulletResolved(Bullet bullet) {
		waves.recordOwnResolve(bullet, robot.getTime());
	}

	// --- debugging layer ---

	public void paint(Graphics2D graphics) {
		// updateInspection runs first, using the card bounds from the previous paintInspection.
		long time = robot.getTime();
		updateInspection(time);
		// tooltip for whatever sits under the cursor
		debugLines = Collections.emptyList();
		Candidate anchor = null;
		// the cursor over the inspector card does not retarget
		if (Overlay.hasTarget() && !Overlay.contains(inspectBounds, Overlay.getTargetX(), Overlay.getTargetY())) {
			double hoverX = Overlay.getTargetX();
			double hoverY = Overlay.getTargetY();
			// A wave within 6 of the cursor takes the tooltip unless it is the inspected one. Only
			// when no wave is found are candidates within 8 tried.
			Wave hovered = waves.findWave(time, hoverX, hoverY, 6, 0);
			if (hovered != null && hovered != inspectedWave) {
				debugLines = SharedStats.trailPoints(hovered, time, hoverX, hoverY, current.x, current.y);
			} else if (hovered == null) {
				anchor = strategies.nearest(hoverX, hoverY, time, 8);
				if (anchor == inspectedTarget) anchor = null; // already shown by the inspector card
				if (anchor != null) debugLines = strategies.explain(anchor);
			}
		}
		// Tracker waves are drawn, then shadow waves, then the inspected wave while it is alive.
		waves.draw(graphics, time, Overlay.isOn(Layer.WAVES), Overlay.isOn(Layer.EXACT));
		if (Overlay.isOn(Layer.WAVES)) for (Wave wave : shadows.getWaves())
			SharedStats.drawWave(graphics, wave, Math.hypot(current.x - wave.getOriginX(), current.y - wave.getOriginY()));
		// highlight the inspected wave while it is alive
		if (inspectedWave != null && !inspectGone) SharedStats.drawInspect(graphics, inspectedWave, time);
		// The hovered anchor and the live inspected candidate are passed so the planner can mark
		// them.
		strategies.draw(graphics, time, Overlay.isOn(Layer.CANDIDATES), Overlay.isOn(Layer.PATH), anchor,
			inspectGone ? null : inspectedTarget);
		if (Overlay.isOn(Layer.PATH)) {
			graphics.setColor(Color.WHITE);
			// A 36 px square centered on the predicted next position.
			graphics.drawRect((int) expected.x - 18, (int) expected.y - 18, 36, 36);
		}
	}

	/**
	 * A click picks the wave or candidate under it; its card then follows
	 * that item until the item disappears, after which the frozen card is
	 * closed 30 ticks after it was opened.
	 */
	private void updateInspection(long time) {
		// The click is consumed every paint, even when the inspect layer is off.
		double[] click = Overlay.consumeClick();
		if (click != null && Overlay.isOn(Layer.INSPECT)) {
			if (Overlay.contains(inspectBounds, click[0], click[1])) {
				clearInspection(); // a click on the card closes it
			} else {
				// Waves are searched within 6 of the click, and candidates within 8 only when no
				// wave is found.
				Wave wave = waves.findWave(time, click[0], click[1], 6, 1);
				// a clicked wave takes precedence over candidates
				Candidate candidate = wave == null ? strategies.nearest(click[0], click[1], time, 8) : null;
				// A click on empty space leaves the current card open.
				if (wave != null || candidate != null) {
					clearInspection();
					inspectedWave = wave;
					inspectedTarget = candidate;
					inspectX = click[0];
					inspectY = click[1];
					inspectTime = time;
				}
			}
		}
		if (inspectedWave == null && inspectedTarget == null) return;
		if (!inspectGone) {
			if (inspectedWave != null) {
				if (waves.isAlive(inspectedWave)) inspectLines = SharedStats.trailPoints(inspectedWave, time, inspectX, inspectY, current.x, current.y);
				else inspectGone = true;
			} else {
				// The candidate is looked up again each paint, because the planner's candidates
				// change from tick to tick.
				Candidate kept = strategies.findSame(inspectedTarget);
				if (kept != null) {
					inspectedTarget = kept;
					inspectLines = strategies.explain(kept);
				} else {
					inspectGone = true;
				}
			}
		}
		// The timeout counts from the click, not from the disappearance. For example, clicked at
		// 100 and gone at 115 keeps the frozen card until 130, while an item that lives past 30
		// ticks is closed as soon as it is gone.
		if (inspectGone && time - inspectTime >= 30) clearInspection();
	}

	/**
	 * Clearing the bounds means the next click is tested against no card.
	 */
	private void clearInspection() {
		inspectedWave = null;
		inspectedTarget = null;
		inspectLines = null;
		inspectGone = false;
		inspectBounds = null;
	}

	/**
	 * Stores the new card bounds for the next paint. A frozen card gets a leading line telling the
	 * user to click to close it, on a copy so inspectLines stays unchanged.
	 */
	public void paintInspection(Graphics2D graphics, double screenWidth) {
		if (!Overlay.isOn(Layer.INSPECT)) return;
		if (inspectLines != null) {
			List shown = inspectLines;
			if (inspectGone) {
				shown = new ArrayList<>(inspectLines);
				shown.add(0, "(gone; click to close)");
			}
			inspectBounds = Overlay.drawTooltip(graphics, screenWidth, inspectX, inspectY, shown, Color.YELLOW);
		}
		if (!debugLines.isEmpty()) {
			Overlay.drawTooltip(graphics, screenWidth, Overlay.getTargetX(), Overlay.getTargetY(), debugLines, null);
		}
	}
}
