/*
 * Runs a one-on-one Robocode robot whose run() loop, once per tick, handles its own shot, updates
 * status, ticks movement, plans and turns the gun, dispatches queued events and records timing,
 * then calls execute() to end the turn. The work is split between a BulletQuery (targeting), a
 * MovementController (shooter) and a static GunController (enemyTracker). All three read the
 * inherited tracker and the shared statusTracker. When a gap of several ticks opens between
 * passes, the loop runs reduced emergency turns that only handle the shot and the events. Robocode
 * callbacks feed bullet outcomes into the same objects, and round-end work is registered with
 * RoundListeners, which onRoundEnded triggers.
 */
package app.mega;

import fnh.debug.DebugOverlay;
import fnh.debug.Toggle;
import fnh.a.tracking.Wave;
import fnh.radar.RadarStrategy;
import fnh.radar.lock.LockingRadar;
import app.geometry.Point;
import fnh.a.gunstats.BulletQuery;
import fnh.a.gunstats.ExchangeRates;
import fnh.gun.stats.Rating;
import app.movement.BumpFire;
import app.movement.RobotState;
import app.movement.MovementController;
import fnh.a.e.aim.Candidate;
import fnh.a.e.aim.ShieldTracer;
import fnh.a.aim.GunController;
import fnh.core.robot.BaseRobot;
import fnh.core.robot.FreeTimeTracker;
import fnh.core.robot.RoundListeners;
import fnh.core.robot.TurnBudget;
import predictability.Shield;
import predictability.TickCounter;
import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.TurnTimer;
import fnh.mega.diagnostics.SkipInjector;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.RoundEndedEvent;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.util.Utils;

/**
 * Robocode builds a new robot object for each round, so instance fields start fresh every round
 * while the static fields carry over through the battle.
 */
public class DumDum extends BaseRobot {

    /** The opponent model - built once per battle, attached to the robot at the start of every round. */
    private static GunController enemyTracker;
    /**
     * Created in run() and null until then, which is why the event and paint handlers check these
     * for null.
     */
    private BulletQuery targeting;
    private MovementController shooter;
    private RadarStrategy eventHandler;

    /** Body state reads shared with targeting and movement; also shown in the debug status. */
    private final TickCounter statusTracker = new TickCounter();

    /** Main-loop timing by phase - read by the debug status panel. */
    private final TurnTimer timingStats = new TurnTimer();

    /** Counts failed turns so only the first few write to the log. */
    private int failureCount;

    /** Round-start and skip-count marks for the time to first action. */
    private long roundStartNanos;
    private long skippedAtRoundStart;
    /**
     * Stays false until the first execute() of the round returns, so the first-action record and
     * log happen once per round.
     */
    private boolean firstActionDone;

    /** The per-turn phase marks. */
    private final TurnTimings turnTimings = new TurnTimings();

    /**
     * Smallest gap in ticks between two passes of the main loop that arms
     * emergency turns; zero or less disables them.
     */
    static final int EMERGENCY_GAP = ExperimentSwitches.getInt("cpu.emergencyGap", 6);

    /** Upper bound on the emergency turns one gap arms. */
    static final int EMERGENCY_TURNS = ExperimentSwitches.getInt("cpu.emergencyTurns", 8);

    /** Tick of the last main-loop pass; -1 before the first. */
    private long lastTurnTime = -1;

    /** Emergency turns owed from the current dead stretch. */
    private long emergencyTurnsLeft;

    /** Emergency turns spent in this round; logged at the round end. */
    private long emergencyTurnsThisRound;

    /** Emergency turns spent this battle, across rounds. */
    private static long emergencyTurnsThisBattle;

    /** Counts failed paints so only the first few write to the log. */
    private int paintFailureCount;

    /**
     * Builds the per-round objects and registers the round-end listeners, then loops forever. Each
     * pass ends in execute(), which gives control back to the game until the next tick.
     */
    public void run() {
        roundStartNanos = System.nanoTime();
        FreeTimeTracker.getInstance().beginTurn(getRoundNum(), roundStartNanos);
        // A snapshot of the battle-wide skip total, so the first-action log can subtract it. A
        // total of 40 here and 43 at the first action logs 3 turns skipped.
        skippedAtRoundStart = TurnBudget.getInstance().getSkipTotal();
        Logger.getInstance().setOutput(out);

        // keep the gun's heading independent of the body's turns
        setAdjustGunForRobotTurn(true);

        // The controllers must exist before enemyTracker is attached and shooter gets its stats,
        // because setTracker takes them from the GunController already attached to this round's
        // tracker.
        targeting = new BulletQuery(this, tracker, statusTracker);
        ExchangeRates.resetPending();
        shooter = new MovementController(this, tracker, statusTracker);
        // The field is static, so this is true only in the first round; later rounds reuse the
        // same model and only attach it again.
        if (enemyTracker == null) {
            enemyTracker = new GunController();   // first round of battle
        }
        enemyTracker.bind(this, tracker);
        shooter.setTracker(enemyTracker.getPolicy());

        setBodyColor(new Color(0x0b6e4f));
        setGunColor(new Color(0x99d19c));
        setRadarColor(new Color(0x634b66));
        setBulletColor(new Color(0xbd4f6c));

        // Only a warning; the robot keeps running with any number of opponents.
        if (getOthers() != 1) {
            out.println("This is a 1 on 1 bot");
        }

        // Built after the controllers; onScannedRobot forwards scans only once this is non-null.
        eventHandler = new LockingRadar(this);

        // round-end tasks, each given whether the round was won
        RoundListeners.addRoundListener(success -> {
            shooter.onRoundEnd();
            shooter.onBattleEnd();
        });
        RoundListeners.addRoundListener(success -> timingStats.reportAndReset());
        RoundListeners.addRoundListener(success -> Shield.recordStillRound(
                success, TurnBudget.getInstance().getSkipRate()));
        if (Logger.enabled) {
            RoundListeners.addRoundListener(success -> Logger.getInstance().debug(String.format(Locale.ROOT,
                    "Round result: %s, energy %.1f vs %.1f, %d ticks, level %s",
                    success ? "won" : "lost", getEnergy(),
                    tracker.getTarget() == null ? 0.0 : tracker.getTarget().getEnergy(),
                    getTime(), Shield.getState())));
        }
        RoundListeners.addRoundListener(success -> enemyTracker.onBattleEnded());
        RoundListeners.addRoundListener(success -> SkipInjector.getInstance().logSummary());
        if (EMERGENCY_GAP > 0 && Logger.enabled) {
            RoundListeners.addRoundListener(success -> Logger.getInstance().debug(String.format(Locale.ROOT,
                    "Emergency turns: %d this round, %d this battle",
                    emergencyTurnsThisRound, emergencyTurnsThisBattle)));
        }

        // Per-round resets of static state, done before the first pass.
        Shield.refreshState();
        BulletQuery.resetRound();
        SkipInjector roundClock = SkipInjector.getInstance();
        TurnBudget budget = TurnBudget.getInstance();

        //noinspection InfiniteLoopStatement
        for (;;) {
            // Checked on every pass, emergency ones included, so lastTurnTime stays current. The
            // continue skips the full pass, including its timing and budget bookkeeping.
            if (inEmergency()) {
                runEmergencyTurn();
                continue;
            }
            // This start mark feeds the budget, the opponent model's fire time and, at the end,
            // the round clock, so all three share one timestamp.
            turnTimings.begin(System.nanoTime());
            budget.beginTurn(turnTimings.startNanos);
            enemyTracker.setLastFireTime(turnTimings.startNanos);
            try {
                boolean fired = updateEnemy();
                updateStats();
                turnTimings.gunStartNanos = System.nanoTime();
                updateMovement(fired);
                aimGun();
                turnGun();
                turnTimings.gunEndNanos = System.nanoTime();
                // The charge covers the movement, aim and gun-turn phases minus the movement
                // tick's own time, as reported by shooter.lastTickNanos().
                budget.recordCost(turnTimings.gunEndNanos - turnTimings.gunStartNanos
                        - shooter.lastTickNanos());
            } catch (RuntimeException ex) {
                // The end mark is still set on failure, so the span that logTurn records has a
                // value for this pass.
                logFailure(ex);
                turnTimings.gunEndNanos = System.nanoTime();
            }
            // In its own try so that a failed aim or movement step does not keep the queued events
            // from being handled.
            try {
                eventHandler.tick();
            } catch (RuntimeException ex) {
                logFailure(ex);
            }
            turnTimings.debugStartNanos = System.nanoTime();
            try {
                logTurn();
            } catch (RuntimeException ex) {
                logFailure(ex);
            }
            // Called after all of this turn's work and just before execute().
            budget.spinWait();
            roundClock.maybeSkip(getRoundNum(), turnTimings.startNanos);
            // Until the first action, the free-time turn is closed just before execute() and
            // recorded once it returns. This gives the time from the round start to the first
            // action.
            if (!firstActionDone) {
                FreeTimeTracker.getInstance().endTurn(System.nanoTime());
            }
            execute();
            if (!firstActionDone) {
                firstActionDone = true;
                FreeTimeTracker.getInstance().recordTurn(
                        getRoundNum(), getTime(), System.nanoTime() - roundStartNanos);
                if (Logger.enabled) {
                    Logger.getInstance().debug(String.format(
                            "First action: turn %d, %d turns skipped, %.0f ms after the round started",
                            getTime(), budget.getSkipTotal() - skippedAtRoundStart,
                            (System.nanoTime() - roundStartNanos) / 1e6));
                }
            }
            // Covers logTurn, the spin wait and execute(). It is set after this pass's logTurn has
            // run, so logTurn never sees this pass's value.
            turnTimings.tailNanos = System.nanoTime() - turnTimings.debugStartNanos;
        }
    }

    /**
     * Decides whether this pass is an emergency turn. A gap of at least
     * EMERGENCY_GAP ticks since the last pass arms as many emergency turns
     * as the gap was long, at most EMERGENCY_TURNS; each call spends one.
     */
    private boolean inEmergency() {
        // With the default settings of 6 and 8: a last pass at tick 100 and this one at 110 give a
        // gap of 10, which arms min(10, 8) = 8 turns; this call spends one and leaves 7. A gap of
        // 5 arms nothing, and a lastTurnTime of -1 means the first pass never arms.
        long time = getTime();
        if (EMERGENCY_GAP > 0 && lastTurnTime >= 0 && time - lastTurnTime >= EMERGENCY_GAP) {
            // A new long gap replaces what is left rather than adding to it.
            emergencyTurnsLeft = Math.min(time - lastTurnTime, EMERGENCY_TURNS);
        }
        // Updated on every call, so emergency passes one tick apart do not re-arm, and the count
        // runs down.
        lastTurnTime = time;
        if (emergencyTurnsLeft <= 0) return false;
        emergencyTurnsLeft--;
        emergencyTurnsThisRound++;
        emergencyTurnsThisBattle++;
        return true;
    }

    /**
     * A reduced turn: only this turn's shot handling and the event dispatch
     * run before execute(); movement, aiming and timing are skipped.
     */
    private void runEmergencyTurn() {
        // Each step has its own try so one failure does not stop the other, and execute() always
        // runs so the turn still ends.
        try {
            updateEnemy();
        } catch (RuntimeException ex) {
            logFailure(ex);
        }
        try {
            eventHandler.tick();
        } catch (RuntimeException ex) {
            logFailure(ex);
        }
        execute();
    }

    /**
     * Handles this turn's own shot: registers a fired bullet, hands a real
     * one to the opponent model, traces the shown virtual shot and resolves
     * the candidate behind the next one. Returns whether a shot was fired.
     */
    private boolean updateEnemy() {
        boolean firedNow = targeting.firedThisTurn();
        // BumpFire gets the bullet, its power and the distance from the current wave's origin to
        // our position. This needs both a bullet object and a current wave.
        if (firedNow && targeting.firedBullet() != null
                && tracker.getTarget() != null) {
            BumpFire.registerBullet(targeting.firedBullet(),
                    targeting.firedBullet().getPower(),
                    tracker.getTarget().getOrigin().distanceTo(
                            new Point(getX(), getY())), getTime());
        }
        // Only real shots reach the opponent model; virtual ones are left out.
        if (firedNow && ! targeting.isVirtual()) {
            enemyTracker.onBulletFired(targeting.firedBullet());
        }
        // Both virtual-shot branches act only when the bullet exists and its tag is a Candidate;
        // any other tag is ignored.
        if (targeting.hasVirtualShot() && targeting.virtualBullet() != null
                && targeting.virtualBullet().tag instanceof Candidate) {
            ShieldTracer.traceSlot((Candidate) targeting.virtualBullet().tag, 14);
        }
        // The next virtual candidate is resolved only on a turn that fired.
        if (firedNow && targeting.nextVirtual() != null
                && targeting.nextVirtual().tag instanceof Candidate) {
            ((Candidate) targeting.nextVirtual().tag).resolve();
        }
        return firedNow;
    }

    /**
     * Per-turn status updates from our energy and the tracked enemy.
     */
    private void updateStats() {
        // The wave passed here may be null when no enemy wave is current.
        statusTracker.tick(getEnergy(), tracker.getTarget());
        BulletQuery.advance(getTime());
        if (tracker.getTarget() != null) {
            Shield.checkListed(tracker.getTarget().getName());
        }
        // With no current wave, checkAbort gets NaN for the enemy's bullet power instead of a
        // number.
        Shield.checkAbort(getEnergy(),
                tracker.getTarget() == null
                        ? Double.NaN : tracker.getTarget().getEnergy());
    }

    /**
     * Runs the movement tick and, after a shot, the bullet hit check,
     * whose result is kept for the turn timing.
     *
     * @param fired whether a shot went out this turn
     */
    private void updateMovement(boolean fired) {
        shooter.tick();
        // checkBulletHit's result is stored in hitCheckNanos and added to the pre-gun span in
        // logTurn; turns without a shot store 0.
        turnTimings.hitCheckNanos = fired
                ? shooter.checkBulletHit(targeting.firedBullet(),
                        enemyTracker.getHitProbability()) : 0;
    }

    /**
     * Plans this turn's shot and hands the plan to the movement and to
     * BumpFire.
     */
    private void aimGun() {
        // the gun is cool enough to fire this turn
        boolean canFire = getGunHeat() <= getGunCoolingRate() + 1e-9;
        // The 1e-9 allowance absorbs rounding, so a heat a hair above the cooling rate still
        // counts as ready. A rating is asked for only when the gun can fire; otherwise null goes
        // to plan.
        Rating rating = canFire ? shooter.predictBulletBudget(getGunHeadingRadians()) : null;
        // The fire time is predicted only when the gun can fire but no rating came back;
        // Long.MAX_VALUE is passed in every other case.
        long lean = canFire && rating == null
                ? shooter.predictFireTime() : Long.MAX_VALUE;
        targeting.plan(shooter.expectedDamage(), shooter.totalBulletDamage(), rating, lean);
        if (rating != null && rating.tag instanceof Candidate) {
            // The trace slot follows shotKind: 2 gives 13, 1 gives 11 and any other kind gives 12.
            int kind = targeting.shotKind();
            ShieldTracer.traceSlot((Candidate) rating.tag,
                    kind == 2 ? 13
                            : kind == 1 ? 11
                            : 12);
        }
        // Movement and BumpFire both receive the plan made just above, so they see the same plan.
        shooter.recordTiming(targeting.getPlan());
        BumpFire.setOwnPower(targeting.getPlan());
    }

    /**
     * Feeds the opponent model this turn's state, then turns the gun to the
     * chosen angle, or to the movement's predicted angle when targeting
     * chose none and has no fallback.
     */
    private void turnGun() {
        RobotState pos = shooter.currentPosition();
        // The opponent model gets its snapshot and aims before the gun turn, whatever angle
        // targeting chose.
        enemyTracker.setSnapshots(shooter.currentTarget());
        enemyTracker.aim(targeting.getPower(),
                new Point(pos.x, pos.y));

        double angle = targeting.gunAngle();
        // NaN means targeting chose no angle. The movement's prediction stands in only when
        // targeting has no fallback either, and if that is also NaN the gun gets no turn order
        // this tick.
        if (Double.isNaN(angle) && ! targeting.hasFallback()) {
            angle = shooter.predictGunAngle();
        }
        if (! Double.isNaN(angle)) {
            // normalRelativeAngle wraps the difference into -π..π so the gun takes the short way.
            // An angle of 0.1 with a heading of 6.2 gives -6.1, which wraps to about 0.18, a small
            // right turn.
            setTurnGunRightRadians(Utils.normalRelativeAngle(angle - getGunHeadingRadians()));
        }
    }

    /**
     * Ends the turn's bookkeeping in the movement and the opponent model,
     * then records this turn's phase timings.
     */
    private void logTurn() {
        shooter.recordHitTime(turnTimings.startNanos);
        enemyTracker.pump(turnTimings.startNanos);

        // The span from the turn start to the gun phase includes updateEnemy and updateStats; the
        // span from gunEnd to debugStart is the event dispatch.
        timingStats.recordTurn(getTime(),
                (turnTimings.gunStartNanos - turnTimings.startNanos) + turnTimings.hitCheckNanos,
                shooter.lastTickNanos(),
                shooter.lastPredictNanos() + enemyTracker.getLiveBulletCount(),
                enemyTracker.getLastAimDuration(), enemyTracker.getLastPlanNanos(),
                turnTimings.debugStartNanos - turnTimings.gunEndNanos, turnTimings.tailNanos);
    }

    /** Logs the first few failed turns. */
    private void logFailure(RuntimeException ex) {
        // Post-increment: failures counted 0, 1 and 2 log with a stack trace, and the fourth and
        // later only raise the count. The counter is per instance, so it starts again each round.
        if (failureCount++ < 3) {
            Logger.getInstance().error("Turn " + getTime() + " failed: " + ex);
            ex.printStackTrace(out);
        }
    }

    /** Hands the scan to the event layer once it exists. */
    @Override
    public void onScannedRobot(ScannedRobotEvent scan) {
        // The base class sees the scan first; the event layer gets it only after run() has built
        // it.
        super.onScannedRobot(scan);
        if (eventHandler != null) eventHandler.onScanned(scan);
    }

    @Override
    public void onSkippedTurn(SkippedTurnEvent event) {
        super.onSkippedTurn(event);
        // markFireTime receives the number of the skipped turn.
        Shield.markFireTime(event.getSkippedTurn());
    }

    @Override
    public void onHitByBullet(HitByBulletEvent event) {
        super.onHitByBullet(event);
        // Movement is told only once it exists; Shield always gets the hit's time and power.
        if (shooter != null) shooter.onVirtualBulletHit(event.getBullet());
        Shield.recordHit(event.getTime(), event.getPower());
    }

    /** Our bullet and an enemy bullet destroyed each other. */
    @Override
    public void onBulletHitBullet(BulletHitBulletEvent event) {
        super.onBulletHitBullet(event);
        // On a bullet collision, shooter gets both bullets: the hit one as a virtual miss and ours
        // as a bullet-hit-bullet.
        if (shooter != null) {
            shooter.onVirtualBulletMiss(event.getHitBullet());
            shooter.onBulletHitBullet(event.getBullet());
        }
        if (enemyTracker != null) enemyTracker.onBulletMissed(event.getBullet());
        // Collisions are recorded with true; the hit and missed handlers below pass false.
        BulletQuery.record(event.getBullet(), true);
    }

    /** Our bullet hit the enemy. */
    @Override
    public void onBulletHit(BulletHitEvent event) {
        super.onBulletHit(event);
        if (shooter != null) shooter.onBulletHit(event.getBullet());
        if (enemyTracker != null) enemyTracker.onBulletHit(event.getBullet());
        BulletQuery.record(event.getBullet(), false);
    }

    /** Our bullet hit nothing. */
    @Override
    public void onBulletMissed(BulletMissedEvent event) {
        super.onBulletMissed(event);
        if (shooter != null) shooter.onBulletMissed(event.getBullet());
        BulletQuery.record(event.getBullet(), false);
    }

    /** Runs the round-end listeners with whether the round was won. */
    @Override
    public void onRoundEnded(RoundEndedEvent event) {
        super.onRoundEnded(event);
        // Triggers the listeners registered in run(), passing tracker.isAlone().
        RoundListeners.endRound(tracker.isAlone());
    }

    /**
     * Draws the debug overlay parts the paint toggles enable.
     */
    public void onPaint(Graphics2D graphics) {
        // Painting can start before run() has built these, so it returns quietly until then.
        if (shooter == null || targeting == null) return;
        try {
            // The HUD is always drawn, and gets an empty list when its toggle is off.
            DebugOverlay.drawHud(graphics,
                    DebugOverlay.isEnabled(Toggle.HUD)
                            ? statusLines() : Collections.<String>emptyList());
            shooter.paintDebug(graphics);
            if (DebugOverlay.isEnabled(Toggle.EXACT)) paintAimLine(graphics);
            if (DebugOverlay.isEnabled(Toggle.ENEMY)) paintGunStatus(graphics);
            tracker.paint(graphics, DebugOverlay.isEnabled(Toggle.BULLETS),
                    DebugOverlay.isEnabled(Toggle.RAW));
            shooter.paintInspection(graphics, getBattleFieldWidth());
            if (enemyTracker != null) {
                enemyTracker.paint(graphics, DebugOverlay.isEnabled(Toggle.FAN),
                        DebugOverlay.isEnabled(Toggle.ENEMY),
                        DebugOverlay.isEnabled(Toggle.GRID),
                        DebugOverlay.isEnabled(Toggle.RECENCY));
            }
        } catch (RuntimeException ex) {
            // print only the first few paint failures
            if (paintFailureCount++ < 3) ex.printStackTrace(out);
        }
    }

    /** The debug status panel rows. */
    private List<String> statusLines() {
        List<String> lines = new ArrayList<String>(6);
        Wave wave = tracker.getTarget();
        lines.add(String.format(Locale.ROOT, "t%d round %d · %s · energy %.1f vs %s",
                getTime(), getRoundNum(), statusTracker.getMode(), getEnergy(),
                wave == null ? "?" : String.format(Locale.ROOT, "%.1f", wave.getEnergy())));
        lines.add(targeting.describe());
        if (enemyTracker != null) lines.add(enemyTracker.getStatus());
        lines.add(shooter.describeState());
        TurnBudget budget = TurnBudget.getInstance();
        // The mean skip share is scaled to a percentage, so 0.025 shows as 2.5%.
        lines.add(timingStats.describe() + String.format(Locale.ROOT,
                " · skipped %d · skip rate %.1f%% · work level %.2f",
                budget.getSkipTotal(), 100 * budget.getMeanSkipShare(),
                budget.getWorkLevel()));
        return lines;
    }

    /** Violet line along the chosen shot angle from our position. */
    private void paintAimLine(Graphics2D graphics) {
        double angle = targeting.gunAngle();
        if (Double.isNaN(angle)) return;
        RobotState pos = shooter.currentPosition();
        graphics.setColor(new Color(1f, 0.3f, 1f, 0.8f));
        // A 150-pixel line; x takes the sine and y the cosine because Robocode angles run
        // clockwise from north.
        graphics.drawLine((int) pos.x, (int) pos.y,
                (int) (pos.x + 150 * Math.sin(angle)),
                (int) (pos.y + 150 * Math.cos(angle)));
    }

    /** The tracked enemy's gun status: a ring showing its cooldown
     *  progress by angle, and the ticks left until it can fire. */
    private void paintGunStatus(Graphics2D graphics) {
        Wave wave = tracker.getTarget();
        if (wave == null) return;

        double gunHeat = wave.getGunHeat();
        int x = (int) wave.getOrigin().getX();
        int y = (int) wave.getOrigin().getY();
        // The 1e-9 allowance treats tiny remainders as zero, and a full red ring marks the enemy
        // gun as ready.
        if (gunHeat <= 1e-9) {
            graphics.setColor(new Color(1f, 0.2f, 0.2f, 0.9f));
            graphics.drawOval(x - 28, y - 28, 56, 56);
        } else {
            graphics.setColor(new Color(1f, 1f, 1f, 0.5f));
            // Starting at 90 degrees (the top) with a negative sweep runs clockwise. The ring
            // grows with gunHeat and is full from 1.6 up, so 0.8 sweeps -180, half a ring.
            int sweep = (int) (-360 * Math.min(1.0, gunHeat / 1.6));
            graphics.drawArc(x - 28, y - 28, 56, 56, 90, sweep);
        }
        graphics.setColor(Color.WHITE);
        // For example, a gunHeat of 0.8 with a cooling rate of 0.1 gives ceil(8 - 1e-9) = 8,
        // shown as "in 8t". The 1e-9 keeps rounding from pushing an exact 8 up to 9.
        long ticks = (long) Math.ceil(gunHeat / getGunCoolingRate() - 1e-9);
        String remaining = ticks <= 0 ? "ready" : "in " + ticks + "t";
        // put the label on the other side when it would run off the field
        int labelY = y + 40 < getBattleFieldHeight() ? y + 32 : y - 40;
        graphics.drawString(String.format(Locale.ROOT, "gun %s", remaining), x + 30, labelY);
    }

    /** Passes key presses to the debug overlay toggles. */
    public void onKeyPressed(KeyEvent event) {
        DebugOverlay.toggleKey(event.getKeyCode());
    }

    /** Follows the mouse over the battlefield for the debug overlay. */
    public void onMouseMoved(MouseEvent event) {
        DebugOverlay.setMouse(event.getX(), event.getY());
    }

    /**
     * Dragging updates the position just as moving does.
     */
    public void onMouseDragged(MouseEvent event) {
        DebugOverlay.setMouse(event.getX(), event.getY());
    }

    /** Clears the mouse position. */
    public void onMouseExited(MouseEvent event) {
        DebugOverlay.clearMouse();
    }

    /**
     * Clicks go to the overlay as a separate click point, apart from the mouse position.
     */
    public void onMouseClicked(MouseEvent event) {
        DebugOverlay.setClick(event.getX(), event.getY());
    }

}
