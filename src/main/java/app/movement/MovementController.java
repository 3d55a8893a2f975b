/*
 * Each turn the controller reads the robot's measured state and compares it with the state it
 * predicted one turn earlier and with the path it committed to. It then feeds the shared shot
 * context, ghost waves and gain trackers, and lets one source produce the move: the ramming drive,
 * the still sidestep or the planner's winner. The move is applied to the robot and also simulated
 * one turn ahead into lastState, which the next tick's check compares with reality. Bullet and
 * round events feed the hit, gate and gain trackers, and battle end prints the accumulated
 * statistics. The paint methods share pin and hover state with the click handling.
 */
package app.movement;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.e.aim.AngleRange;
import fnh.a.e.aim.GhostWaveTracker;
import fnh.a.e.aim.HitTracker;
import fnh.a.e.aim.Projector;
import fnh.a.e.aim.ShadowValueEstimator;
import fnh.a.e.aim.ShotContext;
import fnh.a.e.aim.SharpAimer;
import fnh.a.e.aim.DangerAudit;
import fnh.a.aim.FeatureBuilder;
import fnh.core.robot.BaseRobot;
import fnh.core.robot.TurnBudget;
import fnh.aim.gain.BulletGain;
import fnh.aim.gain.BulletGainGate;
import fnh.aim.gain.BulletGainShadow;
import fnh.aim.gain.Flags;
import fnh.aim.gain.GainTracker;
import fnh.aim.gain.ReflectGain;
import fnh.debug.DebugOverlay;
import fnh.debug.Toggle;
import fnh.gun.stats.Rating;
import fnh.a.gunstats.RoundStats;
import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;
import predictability.FireMode;
import predictability.TickCounter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import robocode.Bullet;
import robocode.Rules;

/**
 * Plans and drives this robot's movement every turn, checks that the robot ends up where the planner predicted,
 * and paints the movement diagnostics.
 *
 * <ul>
 *   <li>{@link #tick()} runs every turn: it grades last turn's prediction, updates the wave and gain models and
 *       commits this turn's move.
 *   <li>{@link #recordTiming(double)} updates the diagnostic shadow and gain models for the shot of this turn.
 * </ul>
 */
public class MovementController
{

  /** Switch margin used while the planner holds its current winner. */
  static final double holdMargin = ExperimentSwitches.getDouble("move.holdMargin", 0.81);
  private final Logger log = Logger.getInstance();
  private final BaseRobot robot;
  private final Targeting world;
  private final Battlefield field;
  /**
   * Handed to every Surfer, so all candidates in a run draw from this one generator.
   */
  private final Random random = new Random();
  /**
   * Serves twice: it is one of the planner's contributors, and each tick its weight is reset and
   * it is prepared with our shots in flight.
   */
  private final BulletGain pacer = new BulletGain();
  /**
   * Always updated each tick, because hasReflected() sets the switch margin, but it only scores
   * candidates when ReflectGain.reflectEnabled adds it to the planner.
   */
  private final ReflectGain reflection = new ReflectGain();
  private final Flags flags = new Flags();
  /**
   * The same instance is given to the still movement, recorded each tick and scored by the
   * planner, so all three see one shot history.
   */
  private final StillShot stillShot = new StillShot();
  private final HiddenDanger hiddenDanger = new HiddenDanger();
  /**
   * Built in the constructor rather than here because it needs the battlefield.
   */
  private final StillMovement stillMovement;
  private final TickCounter tickCounter;
  private boolean armed = true;               // whether the tick counter allows firing this tick

  /**
   * Whether the bullet gain gate is open, decided once at construction.
   */
  private final boolean gateOn;
  /**
   * Damage dealt this round, reported to the gate at the end of the round.
   */
  private double damageDealt;
  /**
   * Damage counted from virtual bullet hits this round, reported to the gate at the end of the round.
   */
  private double virtualDamage;

  /**
   * Instance fields initialise in text order, so pacer, flags, stillShot, hiddenDanger and
   * reflection above already exist when createDrivers() runs here. Moving this line above them
   * would hand the planner nulls.
   */
  private final Planner planner = new Planner(createDefaultDrivers(), createDrivers());
  private final ShotContext shotContext;
  private final GhostWaveTracker ghostTracker;
  /**
   * Scratch object reused by every Projector.project and HitTracker.track call.
   */
  private final AngleRange bullet2 = new AngleRange();
  private final BulletGainShadow shadow = new BulletGainShadow();
  private final ShadowValueEstimator shadowValues = new ShadowValueEstimator();
  private final HitTracker hitTracker = new HitTracker();
  private final GainTracker gainTracker = new GainTracker();
  /**
   * Stays null until setTracker is called; it is passed on as is to the models that take it.
   */
  private FeatureBuilder tracker;

  private long tickNanos;
  /**
   * Time of the diagnostic work for the current shot: recordTiming sets it and recordHitTime adds
   * to it.
   */
  private long predictNanos;

  /**
   * The measured state, overwritten at the start of every updateMovement.
   */
  private final RobotState ownState = new RobotState();
  /**
   * Starts as a copy of the measured state, then is advanced by the committed command; it is the
   * expectation checked next turn.
   */
  private final RobotState lastState = new RobotState();
  /**
   * Scratch target for trail.stateAt during the path check.
   */
  private final RobotState pathState = new RobotState();
  private final MoveCommand command = new MoveCommand();
  /**
   * False until the first move is committed, so the first tick has no prediction to check.
   */
  private boolean started;
  /**
   * Read on the next tick, where a robot with no energy left excuses the check.
   */
  private boolean dead;
  /**
   * Whatever Kinematics.advance returned for the last move, added to STATS.wallDamage on ticks
   * where the enemy record is clockwise.
   */
  private double lastAdvance;

  /**
   * The planner's current winner and a copy of the path it committed to. The winner is null while ramming,
   * while standing still and after a mismatch.
   */
  private Candidate chosen;
  /**
   * Sized to the planner horizon; it holds the committed winner's path so later changes by the
   * planner leave the check unaffected.
   */
  private final Path trail = new Path(Planner.HORIZON);

  private boolean ramming;
  /**
   * Whether this turn drives the still movement's sidestep instead of the planner's winner.
   */
  private boolean stillNow;
  /**
   * The drive towards the enemy while {@link #ramming}, reused while the enemy position is unchanged.
   */
  private GoToDrive goTo;

  /**
   * The tick the enemy record last flagged a reversal; path checks within a tick of it are excused.
   */
  private long lastFlagTick = -1000L;

  /**
   * Static, so the smoothed value carries over to any later controller in the same JVM instead of
   * restarting at zero.
   */
  private static double smoothedOffset;
  /**
   * Static and battle-wide: counts accumulate across rounds and are printed once in onBattleEnd.
   */
  private static final MovementStats STATS = new MovementStats();

  /**
   * Enables the diagnostic shadow and gain models.
   */
  public static final boolean DEBUG = Logger.enabled;

  /**
   * The wave or candidate pinned by a click, {@code null} if not inspecting.
   */
  private fnh.a.e.aim.Candidate pickedWave;
  /**
   * At most one of pickedWave and pickedCandidate is set, since a candidate is only searched when
   * no wave was hit.
   */
  private Candidate pickedCandidate;
  /**
   * Where and when the pin was made.
   */
  private double pickX, pickY;
  private long pickTime;
  /**
   * Null until the first refresh after a pin, so a pin shows no panel before then.
   */
  private List pickedLines;
  /**
   * Whether the pinned subject is gone; it is then kept until 30 ticks after the pin.
   */
  private boolean pickGone;
  /**
   * The inspection panel's bounds from last paint, so that a click on it closes it.
   */
  private int[] panelBounds;
  /**
   * What a hovered wave or candidate contains while inspecting.
   */
  private List hoverLines = java.util.Collections.emptyList();

  /**
   * Static because these drivers hold no controller state; the bump surfer joins only when bump
   * fire is on.
   */
  private static List createDefaultDrivers()
  {
    // Copied into an ArrayList because List.of is immutable and the next step may add to it.
    List list = new ArrayList(List.of(
        new RetreatSurf(), new RandomCandidates(), new SteeringCandidates(), new SafeSpotMovement()));
    if (BumpFire.bumpFire)
    {
      list.add(new BumpSurfer());
    }
    return list;
  }

  /**
   * An instance method because it hands the planner this controller's own contributor objects, the
   * same ones updateMovement prepares every tick before planner.choose runs.
   */
  private List createDrivers()
  {
    List list = new ArrayList(
        PursuitTerm.DANGER_ENABLED
            ? List.of(new WallScorer(), new Projector(), pacer, flags, new PursuitTerm(), stillShot)
            : List.of(new WallScorer(), new Projector(), pacer, flags, stillShot));
    // The hidden danger and the reflection bonus are optional.
    if (BumpFire.bumpFire)
    {
      list.add(hiddenDanger);
    }
    if (ReflectGain.reflectEnabled)
    {
      list.add(reflection);
    }
    return list;
  }

  public MovementController(BaseRobot robot, Targeting world, TickCounter tickCounter)
  {
    this.robot = robot;
    this.world = world;
    this.tickCounter = tickCounter;
    // Every geometric helper below shares this one battlefield.
    field = Battlefield.create(robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
    stillMovement = new StillMovement(stillShot, field);
    PlanStats.reset();
    shotContext = new ShotContext(field);
    // Shares shotContext, so ghost waves are built against the same wave state the planner sees.
    ghostTracker = new GhostWaveTracker(shotContext, field);
    gateOn = BulletGainGate.isGateOn();
    // Only a starting value: updateMovement sets the weight again each tick and also drops it to 0
    // when the gun is not armed.
    pacer.setGainWeight(gateOn ? BulletGain.weight : 0.0);
  }

  /**
   * Attaches the targeting feature tracker.
   *
   * @param tracker
   *     the shared live tracker, or {@code null}
   */
  public void setTracker(FeatureBuilder tracker)
  {
    this.tracker = tracker;
  }

  /** Grades last turn's prediction, then plans and commits this turn's move. */
  public void tick()
  {
    // Read first so that the whole of updateMovement and the later recordTiming and prediction
    // calls this turn agree on the same value.
    armed = tickCounter.isArmed();
    if (!armed)
    {
      STATS.disabledTicks++;
    }
    long start = System.nanoTime();
    updateMovement();
    long elapsed = System.nanoTime() - start;
    tickNanos = elapsed;
    STATS.turnCount++;
    // Despite its name, driverMicros holds nanoseconds; printReport divides by 1e3 when it prints.
    STATS.driverMicros += elapsed;
    STATS.worstTurnMicros = Math.max(STATS.worstTurnMicros, elapsed);
  }

  /**
   * The damage expected from the enemy waves in flight along the current plan's path.
   *
   * @return the damage, 0 without a plan
   */
  public double expectedDamage()
  {
    // While standing still the plan in use is the still movement's version of the current one.
    Candidate pose = stillNow
        ? stillMovement.withStillPlan(planner.getCurrent(), ownState)
        : planner.getCurrent();
    // No plan or no path means there is nothing to project the waves onto.
    if (pose == null || pose.getWave() == null)
    {
      return 0;
    }
    double damage = 0;
    for (fnh.a.e.aim.Candidate wave : shotContext.waves())
    {
      // Weights each wave's full damage by its chance of hitting the projected path: a power 3
      // wave deals 4·3 + 2·(3−1) = 16, so a hit chance of 0.25 adds 4.
      damage += wave.hitChance(Projector.project(wave, pose.getWave(), bullet2))
          * Rules.getBulletDamage(wave.getPower());
    }
    return damage;
  }

  /**
   * Updates the diagnostic shadow and gain models for this turn's shot.
   *
   * @param bulletPower
   *     the power of the bullet fired on this turn
   */
  public void recordTiming(double bulletPower)
  {
    // Ramming and still turns have no planner shot to record, and without DEBUG the models are
    // off; zeroing predictNanos keeps lastPredictNanos from reporting an old time.
    if (ramming || stillNow || !DEBUG)
    {
      predictNanos = 0;
      return;
    }
    long start = System.nanoTime();
    Wave target = world.getTarget();
    // Pending shadow shots and existing gain waves are advanced to this turn before this turn's
    // shot and wave are added.
    shadow.resolvePending(ownState, target, tracker);
    gainTracker.updateWaves(ownState, world.getCurrentEnemy(), tracker);
    gainTracker.createWave(
        ownState.time, planner.getCurrent(), planner.getCandidates(),
        world.getShots(), world.getCurrentEnemy(), target, tracker,
        field.getWidth(), field.getHeight());
    shadow.recordShot(ownState.time, planner.getCurrent(), planner.getCandidates(),
        world.getCurrentEnemy(), target, tracker, robot.getGunHeat(), robot.getGunCoolingRate(),
        bulletPower,
        field.getWidth(), field.getHeight());
    predictNanos = System.nanoTime() - start;
  }

  /**
   * Records a real bullet with the shadow value estimator against the enemy waves in flight and the current
   * plan's path.
   *
   * @param bullet
   *     a real bullet from the current firing solution
   * @return the estimator's result, 0 unless debugging with a bullet and a target
   */
  public long checkBulletHit(Bullet bullet, double deltaR)
  {
    Wave target = world.getTarget();
    if (DEBUG && bullet != null && target != null)
    {
      Candidate current = planner.getCurrent();
      // No path is passed while ramming or without a plan.
      Path path =
          ramming || current == null ? null : current.getWave();
      return shadowValues.recordShot(shotContext.waves(), path, field, bullet,
          target.getOrigin().getX(), target.getOrigin().getY(), deltaR);
    }
    return 0;
  }

  public void recordHitTime(long hitTime)
  {
    if (!DEBUG)
    {
      return;
    }
    long start = System.nanoTime();
    // The processing time is added to the value recordTiming left, so lastPredictNanos covers both
    // calls.
    gainTracker.processQueue(robot.getTime(), hitTime, tracker);
    predictNanos += System.nanoTime() - start;
  }

  public void onBulletHit(Bullet event)
  {
    BumpFire.resolveBullet(event, true, true);
    // Only real hits count here; the total is reported to the gate by onRoundEnd.
    damageDealt += Rules.getBulletDamage(event.getPower());
    hitTracker.recordBullet(event, robot.getTime());
    // Hits and misses are both reported to the gate, so it sees every resolved shot.
    BulletGainGate.recordShot(gateOn, true);
    gainTracker.onBulletResolved(event, true, true);
  }

  public void onBulletMissed(Bullet event)
  {
    BumpFire.resolveBullet(event, false, true);
    hitTracker.recordBullet(event, robot.getTime());
    gainTracker.onBulletResolved(event, false, true);
    BulletGainGate.recordShot(gateOn, false);
  }

  public void onBulletHitBullet(Bullet event)
  {
    // Unlike a hit or a miss, a bullet that hits a bullet adds no damage and is not reported to
    // the gate.
    BumpFire.resolveBullet(event, false, false);
    hitTracker.recordBullet(event, robot.getTime());
    gainTracker.onBulletResolved(event, false, false);
  }

  /**
   * Nanoseconds the last {@link #tick()} took.
   */
  public long lastTickNanos()
  {
    return tickNanos;
  }

  public long lastPredictNanos()
  {
    return predictNanos;
  }

  /**
   * Syncs the robot state, grades last turn's prediction, updates the wave and gain models and drives this
   * turn's chosen plan.
   */
  private void updateMovement()
  {
    // Read before ownState is overwritten, so the sign test below compares last turn's velocity
    // with this turn's.
    double lastVelocity = ownState.velocity;
    ownState.set(robot.getX(), robot.getY(), robot.getHeadingRadians(),
        robot.getVelocity(), robot.getTime());
    Wave enemyWave = world.getCurrentEnemy();
    if (enemyWave != null && enemyWave.hasHitRobot())
    {
      // Checks within one tick of this time are excused in checkPathMismatch.
      lastFlagTick = ownState.time;
    }
    if (enemyWave != null && enemyWave.hasHitWall())
    {
      STATS.wallHits++;
      STATS.wallDamage += lastAdvance;
    }
    // A negative product means the sign flipped: 8 then −2 gives −16 and counts, while stopping at
    // 0 does not.
    if (lastVelocity * ownState.velocity < 0)
    {
      STATS.reversals++;
    }
    // Runs before anything updates this turn's models, so it grades last turn's commitment against
    // the freshly read state.
    if (checkPathMismatch())
    {
      // A mismatch drops the committed plan so the next one starts fresh.
      chosen = null;
    }
    Wave target = world.getTarget();
    // Called every tick, with or without a target, because it also updates the pursuit statistics.
    double offset = smoothOffset(target);
    // Only the exact fire tick is recorded, so a shot whose fire time has already passed is not
    // recorded again.
    if (target != null && target.getFireTime() == ownState.time)
    {
      shotContext.recordFire(ownState.time, target.getOrigin().getX(), target.getOrigin().getY(),
          target.getHeading());
    }
    // The still path has to be in place before shotContext.update runs below.
    ShotContext.current()
        .setStillPath(StillMovement.isStandingStill()
            ? stillMovement.withStillPlan(planner.getCurrent(), ownState).getWave()
            : null);
    ShotContext.current().setStill(StillMovement.isStandingStill());
    // Without a target the enemy position is passed as (0, 0) together with false.
    shotContext.update(ownState, target != null, target != null ? target.getOrigin().getX() : 0,
        target != null ? target.getOrigin().getY() : 0, world.getEnemyShots());
    Surfer situation = new Surfer(ownState, field, target != null,
        target != null ? target.getOrigin().getX() : 0, target != null ? target.getOrigin().getY() : 0,
        shotContext.waves(), random, offset);
    ghostTracker.setGunModel(tracker, world.getCurrentEnemy());
    ghostTracker.updateGhosts(ownState, target);
    situation.pendingWaves = ghostTracker.getPendingWaves();
    flags.start(target, robot.getEnergy(), robot.getGunCoolingRate(), armed);
    // The distance is NaN without a target, and the wave is only marked as firing when the gun is
    // armed and the target reports a positive bullet power.
    BumpFire.beginWave(ownState.time, target == null ? null : target.getName(),
        robot.getGunHeat(), robot.getGunCoolingRate(),
        armed && target != null && target.getEnergy() > 0,
        target == null ? Double.NaN : Math.hypot(situation.centerX - ownState.x, situation.centerY - ownState.y));
    hiddenDanger.update();
    stillShot.recordShot(ownState.time, target, robot.getGunCoolingRate(),
        target == null ? 0
            : Math.hypot(situation.centerX - ownState.x, situation.centerY - ownState.y), armed);
    // The gain terms are only weighted while the gate is open and the gun is armed.
    pacer.setGainWeight(gateOn && armed ? BulletGain.weight : 0.0);
    gainTracker.setSteering(gateOn && armed);
    // Prepared before planner.choose, which scores candidates with this contributor.
    pacer.prepare(ownState.time, world.getShots(), world.getCurrentEnemy(), target, tracker,
        field.getWidth(), field.getHeight());
    // Updated before hasReflected() is read on the next line.
    reflection.update(ownState.time, world.getShots());
    // The hold margin applies after a reflection, or while there are shots of ours in flight with the gate open
    // and the gun armed.
    planner.setSwitchMargin(!reflection.hasReflected()
        && (world.getShots().isEmpty() || !gateOn || !armed)
        ? Planner.SWITCH_MARGIN : holdMargin);

    // Reset every tick so that a still turn does not carry over into expectedDamage or
    // recordTiming.
    stillNow = false;
    Driver driver;
    if (isRamming(target))
    {
      // A ram attempt is counted only on the tick ramming begins, not on every ramming tick.
      if (!ramming)
      {
        RoundStats.countRamAttempt();
      }
      ramming = true;
      // The drive is rebuilt only when the enemy position changes, compared exactly; 8 is the
      // platform's top speed.
      if (goTo == null || goTo.getX() != situation.centerX || goTo.getY() != situation.centerY)
      {
        goTo = new GoToDrive(situation.centerX, situation.centerY, 8);
      }
      chosen = null;                      // no expectation to falsify while there is no plan
      driver = goTo;
    }
    else
    {
      ramming = false;
      // Only recorded on non-ramming ticks, so ramming ticks leave the hit tracker untouched.
      hitTracker.recordWaves(shotContext.waves(), world.getShots(), ownState.time, field);
      if (SharpAimer.useSharpMove)
      {
        stillMovement.addSidesteps(shotContext.waves(), ownState, robot.getGunHeat(),
            robot.getGunCoolingRate(), armed);
      }
      // The sidestep replaces the planner only on a turn the budget has skipped; otherwise the
      // planner still runs below.
      if (StillMovement.isStandingStill() && TurnBudget.getInstance().hasSkipped())
      {
        // Standing still on a skipped turn: drive the sidestep and keep no plan to check against.
        stillNow = true;
        HitTracker.track(shotContext.waves(), stillMovement.withStillPlan(planner.getCurrent(), ownState).getWave(),
            bullet2);
        driver = stillMovement.driveSidestep(situation, planner.getCurrent(), shotContext.waves());
        chosen = null;
      }
      else
      {
        // Chosen every non-skipped tick, even while standing still, so the statistics and
        // recorders below always see a winner.
        Candidate winner = planner.choose(situation);
        HitTracker.track(shotContext.waves(), winner.wave, bullet2);
        stillShot.recordWin(winner);
        BumpFire.recordOutcome(winner);
        DangerAudit.auditWaves(shotContext.waves(), winner, planner.getCandidates(), bullet2);
        // Compared by identity: the trail is recopied only when a different candidate object wins.
        if (winner != chosen)
        {
          chosen = winner;
          // A copy, since the planner reuses its own between ticks.
          trail.copyFrom(winner.wave);
        }
        // Standing still on a turn that was not skipped still drives the sidestep, but only after
        // the winner's bookkeeping above has run.
        driver = StillMovement.isStandingStill() ? stillMovement.driveSidestep(situation, planner.getCurrent(), shotContext.waves())
            : winner.plan.driverAt(winner.segment);
        if (StillMovement.isStandingStill())
          chosen = null;
      }
    }

    // Whichever driver was picked fills the one reused command, which is sent to the robot and
    // then simulated from the same starting state.
    Kinematics.applyDrive(driver, ownState, command);
    command.applyTo(robot);
    // The predicted state after this move, checked against the real one next turn.
    lastState.copyFrom(ownState);
    lastAdvance = Kinematics.advance(lastState, command, field);
    started = true;
    // Taken after the move, so the next tick's check is excused if this robot has no energy left.
    dead = robot.getEnergy() <= 0;
  }

  /**
   * The exponentially smoothed speed, in px/tick, at which the target moves towards this robot, never below zero.
   */
  private double smoothOffset(Wave target)
  {
    // Without a target or a previous origin the last value is returned unchanged, still clamped at
    // zero.
    if (target == null || target.getPreviousOrigin() == null)
    {
      return Math.max(0, smoothedOffset);
    }
    double originX = target.getOrigin().getX();
    double originY = target.getOrigin().getY();
    double toCentreX = ownState.x - originX;
    double toCentreY = ownState.y - originY;
    double distance = Math.sqrt(toCentreX * toCentreX + toCentreY * toCentreY);
    // A distance of zero skips the update rather than dividing by it.
    if (distance > 0)
    {
      // Projects the target's displacement, from its previous origin to its origin, onto the
      // direction from the origin to this robot. With this robot 100 px east of the origin and the
      // previous origin 3 px west of the origin, offset = 3·100/100 = 3.
      double offset = ((originX - target.getPreviousOrigin().getX()) * toCentreX
          + (originY - target.getPreviousOrigin().getY()) * toCentreY) / distance;
      // The value is clamped to ±8 and then moved a twentieth of the way: from 0, an offset of 3
      // gives 0.15.
      smoothedOffset +=
          (Math.max(-8, Math.min(8, offset)) - smoothedOffset) / 20;
    }
    double denominator = Math.max(0, smoothedOffset);
    STATS.pursuitSum += denominator;
    STATS.pursuitTicks++;
    if (denominator > 1)
    {
      STATS.pursuitAboveOne++;
    }
    return denominator;
  }

  /**
   * Rams while there is a target, the fire mode is {@link FireMode#RAM} and no enemy wave is in flight.
   */
  private boolean isRamming(Wave target)
  {
    // Ramming stops as soon as any enemy wave is in flight.
    return target != null && tickCounter.getMode() == FireMode.RAM && shotContext.waves().isEmpty();
  }

  /**
   * The still movement's rating of the current plan for the given bullet power, or null when unavailable.
   */
  public Rating predictBulletBudget(double power)
  {
    // Null also covers the case with no enemy waves in flight, since there is nothing to rate the
    // plan against.
    if (!SharpAimer.useSharpMove || ramming || !armed || shotContext.waves().isEmpty())
    {
      return null;
    }
    return stillMovement.rateStill(planner.getCurrent(), shotContext.waves(), ownState, lastState,
        power);
  }

  /**
   * The still movement's estimate for the current plan against the target, or NaN when unavailable.
   */
  public double predictGunAngle()
  {
    if (!SharpAimer.useSharpMove || ramming || !armed)
    {
      return Double.NaN;
    }
    Wave target = world.getTarget();
    if (target == null)
    {
      return Double.NaN;
    }
    // NaN signals "no estimate", so callers must test with isNaN rather than by comparison.
    return stillMovement.stillHitTime(planner.getCurrent(), shotContext.waves(), ownState, lastState,
        target);
  }

  /**
   * The still movement's tick estimate for the current plan, or {@code Long.MAX_VALUE} when unavailable.
   */
  public long predictFireTime()
  {
    if (!SharpAimer.useSharpMove || ramming || !armed)
    {
      return Long.MAX_VALUE;
    }
    Wave target = world.getTarget();
    if (target == null)
    {
      return Long.MAX_VALUE;
    }
    // Long.MAX_VALUE stands for "never", so it compares as later than any real tick.
    return stillMovement.stillSafeTick(planner.getCurrent(), shotContext.waves(), ownState, target);
  }

  /** The total damage of all enemy waves in flight. */
  public double totalBulletDamage()
  {
    double damage = 0;
    for (fnh.a.e.aim.Candidate wave : shotContext.waves())
    {
      // Full damage for every wave, with no hit chance, unlike expectedDamage.
      damage += Rules.getBulletDamage(wave.getPower());
    }
    return damage;
  }

  /**
   * The current plan's path.
   *
   * @return the path, or null without a plan
   */
  public Path currentTarget()
  {
    Candidate current = planner.getCurrent();
    return current == null ? null : current.getWave();
  }

  /**
   * The predicted state after this turn's move.
   */
  public RobotState currentPosition()
  {
    // Returns the controller's own object, which the next tick overwrites.
    return lastState;
  }

  /**
   * Checks the robot's state against the state predicted last turn and, with a committed plan, against the
   * plan's path.
   *
   * @return whether there was a mismatch or the turn was excused
   */
  private boolean checkPathMismatch()
  {
    if (!started)
    {
      return false;
    }
    // An excused turn also returns true, so the caller drops the committed winner just as it does
    // on a real mismatch.
    if (ownState.time - lastFlagTick <= 1L || lastState.time != ownState.time || dead)
    {
      // A turn that could not have honoured the plan: right after a flagged reversal, a skipped turn, or a
      // disabled robot.
      STATS.excusedTicks++;
      return true;
    }
    boolean missed = false;
    STATS.movementChecks++;
    // The one-turn prediction is checked on every turn that is not excused, whether or not a plan
    // is committed.
    if (!lastState.equalsState(ownState))
    {
      STATS.exactMissed++;
      missed = true;
      reportMismatch("tick", lastState);
    }
    // −1 means no committed plan or no trail entry for this tick; index 0 is not checked either.
    int index = chosen != null ? trail.indexOfTime(ownState.time) : -1;
    if (index > 0)
    {
      STATS.pathChecks++;
      trail.stateAt(index, pathState);
      if (!pathState.equalsState(ownState))
      {
        STATS.pathMissed++;
        missed = true;
        reportMismatch("path[" + index + "]", pathState);
      }
    }
    return missed;
  }

  private void reportMismatch(String kind, RobotState expectation)
  {
    // maxError covers both the one-turn mismatches and the path mismatches.
    double error = expectation.distanceTo(ownState.x, ownState.y);
    STATS.maxError = Math.max(STATS.maxError, error);
    // Only the first few mismatches are logged.
    if (STATS.exactMissed + STATS.pathMissed <= 20 && Logger.enabled)
    {
      log.warning("Movement " + kind + " mismatch, error " + error
          + "\n  expected " + expectation
          + "\n  actual   " + ownState
          + "\n  "
          + chosen);
    }
  }

  // Event handlers
  public void onVirtualBulletHit(Bullet event)
  {
    // Virtual hits add damage for the gate but are not reported to the hit tracker.
    virtualDamage += Rules.getBulletDamage(event.getPower());
    shotContext.virtualHit(event, robot.getTime());
  }

  public void onVirtualBulletMiss(Bullet event)
  {
    shotContext.virtualMiss(event, robot.getTime());
  }

  // Reports this round's damage to the gate and resets the round's trackers.
  public void onRoundEnd()
  {
    // The damage totals are reported here but not reset by this method.
    BulletGainGate.recordRound(damageDealt, virtualDamage);
    HitTracker.reset();
    ghostTracker.flushStats();
  }

  public void onBattleEnd()
  {
    // Cleared before the summaries below are logged.
    shotContext.clear();
    ghostTracker.logSummary();
    shadow.report();
    ShadowValueEstimator.logReport();
    gainTracker.printStats();
    flags.report();
    STATS.printReport(log);
    if (DEBUG)
    {
      log.debug(PlanStats.summary());
    }
    if (DEBUG)
    {
      log.debug("Danger decisions: " + SurfStats.summary());
    }
    if (DEBUG)
    {
      log.debug(StillMovement.describe());
    }
    DangerAudit.printSummary();
  }

  // Paints waves, candidates and the predicted position according to the debug toggles.
  public void paintDebug(Graphics2D g)
  {
    long now = robot.getTime();
    // Clicks are handled before drawing, so a new pin shows in the same frame.
    updateInspection(now);
    // Cleared every frame, so a hover panel only stays while something is hovered.
    hoverLines = java.util.Collections.emptyList();
    Candidate hovered = null;
    // Hovering is ignored while the mouse is over the pinned panel.
    if (DebugOverlay.isInspecting() && !DebugOverlay.contains(panelBounds, DebugOverlay.getMouseX(),
        DebugOverlay.getMouseY()))
    {
      double mx = DebugOverlay.getMouseX(), my = DebugOverlay.getMouseY();
      // A hovered wave or candidate is explained unless it is the pinned one.
      fnh.a.e.aim.Candidate hovering = shotContext.findWave(now, mx, my, 6, 0);
      if (hovering != null && hovering != pickedWave)
      {
        hoverLines = ShotContext.shotsFor(hovering, now, mx, my, ownState.x, ownState.y);
      }
      else if (hovering == null)
      {
        // A candidate is only looked for when no wave is under the mouse.
        hovered = planner.nearest(mx, my, now, 8);
        if (hovered == pickedCandidate)
        {
          hovered = null;
        }
        if (hovered != null)
        {
          hoverLines = planner.explain(hovered);
        }
      }
    }
    shotContext.drawWaves(g, now, DebugOverlay.isEnabled(Toggle.WAVES),
        DebugOverlay.isEnabled(Toggle.EXACT));
    if (DebugOverlay.isEnabled(Toggle.WAVES))
    {
      for (fnh.a.e.aim.Candidate ghost : ghostTracker.getPendingWaves())
      {
        ShotContext.drawWave(g, ghost, Math.hypot(ownState.x - ghost.originX(), ownState.y - ghost.originY()));
      }
    }
    if (pickedWave != null && !pickGone)
    {
      ShotContext.drawPicked(g, pickedWave, now);
    }
    planner.draw(g, now, DebugOverlay.isEnabled(Toggle.CANDIDATES), DebugOverlay.isEnabled(Toggle.PATH),
        hovered, pickGone ? null : pickedCandidate);
    if (DebugOverlay.isEnabled(Toggle.PATH))
    {
      g.setColor(Color.WHITE);
      // A 36 by 36 square centred on the predicted position.
      g.drawRect((int)lastState.x - 18, (int)lastState.y - 18, 36, 36);
    }
  }

  /**
   * Takes the mouse click, pins what was clicked, and refreshes the pinned subject's explanation while it is
   * still there.
   */
  private void updateInspection(long now)
  {
    // Takes the click off DebugOverlay, so each click is handled once.
    double[] mouse = DebugOverlay.takeClick();
    if (mouse != null && DebugOverlay.isEnabled(Toggle.INSPECT))
    {
      // A click on the panel closes it.
      if (DebugOverlay.contains(panelBounds, mouse[0], mouse[1]))
      {
        clearInspection();
      }
      else
      {
        fnh.a.e.aim.Candidate hit = shotContext.findWave(now, mouse[0], mouse[1], 6, 1);
        Candidate picked = null;
        if (hit == null)
        {
          picked = planner.nearest(mouse[0], mouse[1], now, 8);
        }
        // A click on empty space keeps the current pin; a click on a new subject replaces it.
        if (hit != null || picked != null)
        {
          clearInspection();
          pickedWave = hit;
          pickedCandidate = picked;
          pickX = mouse[0];
          pickY = mouse[1];
          pickTime = now;
        }
      }
    }
    if (pickedWave == null && pickedCandidate == null)
    {
      return;
    }
    if (!pickGone)
    {
      if (pickedWave != null)
      {
        // A live wave's explanation is rebuilt every frame from the pin point and the robot's
        // current position.
        if (shotContext.isLive(pickedWave))
        {
          pickedLines = ShotContext.shotsFor(pickedWave, now, pickX, pickY, ownState.x, ownState.y);
        }
        else
        {
          pickGone = true;
        }
      }
      else
      {
        // The planner's candidates change between ticks, so the pin follows the matching candidate
        // of the same kind.
        Candidate same = planner.findSameKind(pickedCandidate);
        if (same != null)
        {
          pickedCandidate = same;
          pickedLines = planner.explain(same);
        }
        else
        {
          pickGone = true;
        }
      }
    }
    // Timed from the pin, not from when the subject vanished: pinned at tick 100 and gone at tick
    // 140, the pin is cleared at tick 140.
    if (pickGone && now - pickTime >= 30)
    {
      clearInspection();
    }
  }

  private void clearInspection()
  {
    pickedWave = null;
    pickedCandidate = null;
    pickedLines = null;
    pickGone = false;
    // Cleared so that the area of a closed panel no longer swallows clicks.
    panelBounds = null;
  }

  /**
   * Draws the pinned explanation and the hover panel for this frame. Nothing is drawn unless
   * {@link Toggle#INSPECT} is on.
   */
  public void paintInspection(Graphics2D g, double bottom)
  {
    if (!DebugOverlay.isEnabled(Toggle.INSPECT))
    {
      return;
    }
    if (pickedLines != null)
    {
      List lines = pickedLines;
      if (pickGone)
      {
        // A copy, so the marker line is not added to pickedLines again on every frame.
        lines = new ArrayList(pickedLines);
        lines.add(0, "(gone; click to close)");
      }
      // Only the pinned panel's bounds are kept; the hover panel cannot be clicked closed.
      panelBounds = DebugOverlay.drawPanel(g, bottom, pickX, pickY, lines, Color.YELLOW);
    }
    if (!hoverLines.isEmpty())
    {
      DebugOverlay.drawPanel(g, bottom, DebugOverlay.getMouseX(), DebugOverlay.getMouseY(),
          hoverLines, null);
    }
  }

  /**
   * A one line summary for the console overlay: the planner's description, marked while ramming.
   */
  public String describeState()
  {
    // Marked only while ramming.
    return planner.describe() + (ramming ? " · RAMMING" : "");
  }
}
