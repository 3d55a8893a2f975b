/*
 * A Robocode robot for one-on-one battles that runs a fixed per-turn pipeline over a gun, a
 * movement planner, a radar and an enemy model. run() wires these parts together, registers
 * round-end listeners and then loops once per turn through these steps: resolve firing, observe
 * energies and level, let the planner evaluate and pick a shot, aim and turn the gun, update the
 * radar, record timings, then execute(). Each step sits in its own try block, so an exception
 * skips the rest of that step but the turn is still executed. Nanosecond stamps taken in the loop
 * feed TurnClock work time and TimingStats. The event handlers forward bullet outcomes to the
 * planner, the enemy model and Gun, while the paint and input handlers drive the overlay.
 */
package targeting.mega;

import fnh.core.diag.IntentRegistry;
import fnh.mega.diagnostics.Logger;
import fnh.core.diag.TimingStats;
import fnh.core.enemy.EnemyState;
import app.geometry.Point;
import fnh.core.gun.Gun;
import fnh.core.gun.Shot;
import fnh.core.gun.ShotRegistry;
import fnh.core.level.EnergyTracker;
import fnh.core.level.LevelTracker;
import fnh.core.model.EnemyModel;
import fnh.debug.Toggle;
import fnh.hud.Overlay;
import fnh.core.plan.Location;
import fnh.core.plan.Planner;
import fnh.core.plan.track.BulletLabels;
import fnh.core.plan.track.TrackedBullet;
import fnh.core.radar.Radar;
import fnh.core.radar.impl.DefaultRadar;
import fnh.round.BaseRobot;
import fnh.core.robot.RoundEvents;
import fnh.core.robot.TurnClock;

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
import robocode.util.Utils;

public class DumDum extends BaseRobot {

    //basic components
    private static EnemyModel enemyModel;
    /**
     * These stay null until run() creates them, which is why the event and paint handlers check
     * planner, radar or gun for null before using them.
     */
    private Gun gun;
    private Planner planner;
    private Radar radar;

    /**
     * The gun and the planner share this single tracker, and observe() refreshes it once per turn.
     */
    private final EnergyTracker energyTracker = new EnergyTracker();
    private final TimingStats timingStats = new TimingStats();

    /**
     * Caps turn-failure reports at three, and this class never resets it.
     */
    private int exceptionCount;
    /**
     * Baselines for the one-time "First action" debug line, which reports how long and how many
     * skipped turns the robot took to act.
     */
    private long firstRunTime;

    private long firstTurn;
    private boolean isFirstActionTaken;

    /**
     * Nanosecond stamps for the current turn's phases, read by the work-time and timing-stats
     * calls.
     */
    private final TurnTimes turnTimes = new TurnTimes();
    /**
     * A separate counter that caps paint-failure stack traces at three.
     */
    private int exceptionCount2;


    @Override
    public void run() {

        this.firstRunTime = System.nanoTime();
        // Storing the skipped-turn count here means the later difference counts only turns skipped
        // before the first action.
        this.firstTurn = TurnClock.getInstance().getSkippedTurns();

        Logger.getInstance().setOutput(out);

        // Decouples the gun from body turns, so the relative turn set in updateHeadings is not
        // shifted by the body's own turning.
        setAdjustGunForRobotTurn(true);
        gun = new Gun(this, world, this.energyTracker);
        ShotRegistry.reset();

        planner = new Planner(this, world, this.energyTracker);

        // The enemy model is shared across rounds
        if (enemyModel == null) {
            enemyModel = new EnemyModel();
        }
        // init runs every round, even when the model survives from an earlier one, so it is bound
        // to the current robot and world.
        enemyModel.init(this, world);


        planner.setEnemyModel(enemyModel.getModel());

        setBodyColor(new Color(11,110,79));
        setGunColor(new Color(153,209,156));
        setRadarColor(new Color(99,75,102));
        setBulletColor(new Color(189,79,108));

        // Check number of opponents
        if (getOthers() != 1) {
            // Only a warning; the robot keeps running with more opponents.
            out.println("This is a 1 on 1 bot");
        }

        radar = new DefaultRadar(this);

        //round end handlers
        RoundEvents.addListener(ignored -> {
            // Per-round planner data is cleared, while the static enemy model only gets its own
            // onRoundEnded call.
            planner.resetPredictor();
            planner.resetTracks();
        });

        RoundEvents.addListener(ignored -> timingStats.reset());

        RoundEvents.addListener(LevelTracker::onRoundEnded);

        // When the enemy is unknown its energy is reported as 0.0; Locale.ROOT keeps the decimal
        // point independent of the platform locale.
        RoundEvents.addListener(won -> Logger.getInstance().debug(
                        String.format(Locale.ROOT, "Round result: %s, energy %.1f vs %.1f, %d ticks, level %s",
                                won ? "won" : "lost", getEnergy(),
                                world.getEnemy() == null ? 0.0 : world.getEnemy().getEnergy(),
                                getTime(), LevelTracker.getLevel())
        ));


        RoundEvents.addListener(r -> enemyModel.onRoundEnded());

        RoundEvents.addListener(r -> IntentRegistry.getInstance().onRoundEnded());



        //reset round state
        LevelTracker.reset();
        Gun.resetRound();
        IntentRegistry intentRegistry = IntentRegistry.getInstance();

        TurnClock timer = TurnClock.getInstance();
        // One iteration per turn; execute() hands the queued actions to the game and returns on
        // the next turn.
        while (true) {
            // A single start stamp is shared by the clock, the enemy model, finishTurn and the
            // intent registry, so all of them key this turn the same way.
            turnTimes.reset(System.nanoTime());
            timer.startTurn(turnTimes.startTime);
            enemyModel.startTurn(turnTimes.startTime);

            try {
                // Firing runs before planning, so a shot goes out on the aim set during the
                // previous turn. The returned flag is the fire result from handleFiring.
                boolean isEnemyLive = handleFiring();
                observe();


                turnTimes.observeTime = System.nanoTime();
                evaluate(isEnemyLive);
                aimGun();
                updateHeadings();
                turnTimes.actionTime = System.nanoTime();
                // The planner's search time is subtracted from the work time. Example: observe at
                // 1,000,000 ns, action at 4,000,000 ns and 2,500,000 ns of search give 500,000 ns
                // of work.
                timer.addWorkTime(turnTimes.actionTime - turnTimes.observeTime - planner.getSearchNanos());
            } catch (RuntimeException ex) {
                // After a failure actionTime is still stamped, so the radar span (idleTime minus
                // actionTime) stays meaningful; this turn adds no work time.
                reportFailure(ex);
                turnTimes.actionTime = System.nanoTime();
            }

            try {
                // The radar has its own try block, so it still turns when planning fails.
                radar.update();
            } catch (RuntimeException ex) {
                reportFailure(ex);
            }
            turnTimes.idleTime = System.nanoTime();
            try {

                finishTurn();
            } catch (RuntimeException ex) {
                reportFailure(ex);
            }
            // endTurn, record and execute are outside any try block, so the turn always completes.
            timer.endTurn();
            intentRegistry.record(getRoundNum(), turnTimes.startTime);

            execute();

            if (!isFirstActionTaken) {
                isFirstActionTaken = true;

                Logger.getInstance().debug(String.format(
                        "First action: turn %d, %d turns skipped, %.0f ms after the round started",
                        getTime(), timer.getSkippedTurns() - firstTurn, (System.nanoTime() - firstRunTime) / 1e6
                ));
            }

            // Covers finishTurn, endTurn, record and execute, including the wait inside execute().
            turnTimes.movementTime = System.nanoTime() - turnTimes.idleTime;
        }
    }


    // Returns whether the gun fired this turn
    private boolean handleFiring() {

        boolean isShootingTurn = gun.fire();

        if (isShootingTurn) {
            // Forced shots are fired but not fed to the enemy model.
            if (!gun.isForced()) {
                // Remember shot info
                enemyModel.recordShot(gun.getShotInfo());
            }
        }

        // label the tracked bullet for diagnostics
        if (gun.hasPreviousShot()
                && gun.getPreviousShot() != null
                && gun.getPreviousShot().source instanceof TrackedBullet) {
            // The previous shot gets label 14 on every turn it exists, whether or not this turn
            // fires.
            BulletLabels.mark((TrackedBullet) gun.getPreviousShot().source, 14);
        }

        // Only a shot actually fired this turn confirms its tracked bullet.
        if (isShootingTurn
                && gun.getFiredShot() != null
                && gun.getFiredShot().source instanceof TrackedBullet) {
            ((TrackedBullet) gun.getFiredShot().source).confirm();
        }

        return isShootingTurn;
    }


    private void observe() {

        this.energyTracker.update(getEnergy(), world.getEnemy());

        // Register current turn
        Gun.setTime(getTime());

        // The level tracker observes only when an enemy is known, but energies are always passed
        // in, with NaN standing for an unknown enemy.
        if (world.getEnemy() != null) {
            LevelTracker.observe(world.getEnemy().getSnapshot());
        }
        LevelTracker.updateEnergies(getEnergy(),
                world.getEnemy() == null ? Double.NaN : world.getEnemy().getEnergy()
        );
    }


    private void evaluate(boolean enemyKnown) {
        this.planner.update();
        // The planner always updates, but evaluate runs only when the flag is true; otherwise the
        // evaluation time is recorded as 0.
        turnTimes.evaluationTime = enemyKnown ? this.planner.evaluate(gun.getShotInfo(), enemyModel.getState())
                : 0;
    }

    private void aimGun() {

        // True when the heat will be gone after one more cooling step, allowing 1e-9 for rounding.
        // Example: heat 0.1 with rate 0.1 gives true.
        final boolean canShootNow = getGunHeat() <= getGunCoolingRate() + 1e-9;
        final Shot toShoot = canShootNow ? this.planner.pickShot(getGunHeadingRadians()) : null;
        // The next fire time is passed only when the gun can shoot but no shot was picked;
        // otherwise Long.MAX_VALUE.
        gun.aim(this.planner.getPredictions(),
                this.planner.getDangers(),
                toShoot,
                canShootNow && toShoot == null ? this.planner.getNextFireTime() : Long.MAX_VALUE);

        // label the chosen bullet with the gun mode
        if (toShoot != null && toShoot.source instanceof TrackedBullet) {
            // Gun mode 2 maps to label 13, mode 1 to label 11 and any other mode to 12.
            int targetLevel = gun.getMode();
            BulletLabels.mark((TrackedBullet) toShoot.source,
                    targetLevel == 2 ? 13
                            : targetLevel == 1 ? 11
                            : 12
            );
        }

        // This must follow gun.aim, because the aim target is set by that call.
        this.planner.setAim(gun.getAimTarget());
    }

    private void updateHeadings() {
        Location vector = this.planner.getPosition();
        enemyModel.update(gun.getTarget(),
                new Point(vector.x, vector.y));


        // Turn the gun to the gun's heading, or to the planner's fallback heading
        {
            // Although named degrees, the value is compared with getGunHeadingRadians and used
            // with sin/cos, so it is in radians; NaN means the gun has no heading.
            double degrees = gun.getGunHeading();
            if (Double.isNaN(degrees) && !gun.isHeld()) {
                degrees = planner.getFallbackGunHeading();
            }
            if (!Double.isNaN(degrees)) {
                // normalRelativeAngle picks the shorter turn. Example: target 0.1 and current 6.2
                // give -6.1, which becomes about +0.18 rad.
                setTurnGunRightRadians(Utils.normalRelativeAngle(degrees - getGunHeadingRadians()));
            }
        }
    }

    // Record per-turn timings
    private void finishTurn() {
        this.planner.finishTurn(turnTimes.startTime);
        enemyModel.endTurn(turnTimes.startTime);

        // Arguments in order: observe-plus-evaluation time, search, combined planner and model
        // work, model update, model analysis, the radar span, and movementTime.
        timingStats.record(getTime(),
                turnTimes.observeTime - turnTimes.startTime + turnTimes.evaluationTime,
                this.planner.getSearchNanos(),
                this.planner.getWorkNanos() + enemyModel.getWorkNanos(),
                enemyModel.getUpdateNanos(),
                enemyModel.getAnalysisNanos(),
                turnTimes.idleTime - turnTimes.actionTime,
                turnTimes.movementTime
        );
    }

    private void reportFailure(RuntimeException ex) {
        // Post-increment logs the calls seen at counts 0, 1 and 2, then stays silent while the
        // counter keeps growing.
        if (exceptionCount++ < 3) {
            Logger.getInstance().error("Turn " + getTime() + " failed: " + ex);
            ex.printStackTrace(out);
        }
    }



    //----------------------------------------------------------------------------------------------------------------------
    // robot event handlers
    //----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onScannedRobot(ScannedRobotEvent e) {
        super.onScannedRobot(e);
        if (this.radar != null) {
            this.radar.onScannedRobot(e);
        }
    }

    @Override
    public void onHitByBullet(HitByBulletEvent e)
    {
        super.onHitByBullet(e);

        //Register enemy bullets
        if (this.planner != null) {
            // The planner learns which enemy bullet hit us.
            this.planner.onHitByBullet(e.getBullet());
        }

        LevelTracker.onHitByBullet();
    }



    @Override
    public void onBulletHitBullet(BulletHitBulletEvent e) {
        super.onBulletHitBullet(e);

        // register bullets that no longer exist
        if (this.planner != null) {
            // The enemy's bullet is removed from the planner, while our own bullet is reported
            // separately.
            this.planner.removeEnemyBullet(e.getHitBullet());
            this.planner.onBulletHitBullet(e.getBullet());
        }
        if (enemyModel != null) {
            enemyModel.onBulletHitBullet(e.getBullet());
        }
        // The flag is true only for bullet-on-bullet collisions; hits and misses pass false.
        Gun.onBulletGone(e.getBullet(), true);
    }

    @Override
    public void onBulletHit(BulletHitEvent e) {
        super.onBulletHit(e);

        if (this.planner != null) {
            this.planner.onBulletHit(e.getBullet());
        }
        if (enemyModel != null) {
            enemyModel.onBulletHit(e.getBullet());
        }

        Gun.onBulletGone(e.getBullet(), false);
    }

    @Override
    public void onBulletMissed(BulletMissedEvent e) {
        super.onBulletMissed(e);

        if (this.planner != null) {
            this.planner.onBulletMissed(e.getBullet());
        }
        Gun.onBulletGone(e.getBullet(), false);
    }

    @Override
    public void onRoundEnded(RoundEndedEvent event) {
        super.onRoundEnded(event);
        // Each listener registered in run() receives world.hasWon() as its boolean.
        RoundEvents.fireRoundEnded(world.hasWon());
    }

    @Override
    public void onPaint(java.awt.Graphics2D g)
    {
        // Painting can start before run() has created these parts.
        if (this.planner == null || gun == null) {
            return;
        }
        try {
            // Set up hud
            Overlay.draw(g, Overlay.isEnabled(Toggle.HUD)
                    ? hudLines()
                    : Collections.emptyList()
            );

            // The HUD is drawn first, and an empty list is passed when its toggle is off.
            this.planner.paint(g);

            if (Overlay.isEnabled(Toggle.EXACT)) {
                paintGunDirection(g);
            }

            if (Overlay.isEnabled(Toggle.ENEMY)) {

                paintEnemyGun(g);
            }

            world.paint(g,
                    Overlay.isEnabled(Toggle.BULLETS),
                    Overlay.isEnabled(Toggle.RAW));

            this.planner.paintPanel(g, getBattleFieldWidth());

            if (enemyModel != null) {
                enemyModel.paint(g, Overlay.isEnabled(Toggle.FAN), Overlay.isEnabled(Toggle.ENEMY), Overlay.isEnabled(Toggle.GRID));
            }
        } catch (RuntimeException e) {
            // Paint failures are counted apart from turn failures, so one kind cannot use up the
            // other's three reports.
            if (exceptionCount2++ < 3) {
                e.printStackTrace(out);
            }
        }
    }

    private List<String> hudLines() {
        // Capacity 6 covers the at most five lines added below.
        List<String> lines = new ArrayList<>(6);
        EnemyState enemy = world.getEnemy();
        lines.add(String.format(Locale.ROOT,
                "t%d round %d · %s · energy %.1f vs %s", getTime(), getRoundNum(), energyTracker.getStatus(),
                getEnergy(), enemy == null ? "?" : String.format(Locale.ROOT, "%.1f", enemy.getEnergy())
        ));
        lines.add(gun.getStatus());
        if (enemyModel != null) {
            lines.add(enemyModel.getStatus());
        }
        lines.add(this.planner.getStatus());

        TurnClock registry = TurnClock.getInstance();
        // Skip rate is a fraction scaled to a percentage for display.
        lines.add(timingStats.getStatus()
                + String.format(Locale.ROOT,
                " · skipped %d · skip rate %.1f%% · work level %.2f",
                registry.getSkippedTurns(), (100.0 * registry.getSkipRate()),
                registry.getWorkLevel())
        );

        return lines;
    }

    private void paintGunDirection(Graphics2D g) {
        double degrees = gun.getGunHeading();
        if (Double.isNaN(degrees)) {
            return;
        }

        Location pos = planner.getPosition();

        g.setColor(new Color(1, 0.3f,  1, 0.8f));
        // Heading uses sin for x and cos for y, so 0 points along +y; the line is 150 pixels long.
        g.drawLine((int)pos.x, (int)pos.y,
                (int) (pos.x + 150 * Math.sin(degrees)),
                (int) (pos.y + 150 * Math.cos(degrees))
        );
    }

    private void paintEnemyGun(java.awt.Graphics2D g) {
        // Enemy gun state
        EnemyState enemy = world.getEnemy();
        if (enemy == null) {
            return;
        }

        double gunHeat = enemy.getGunHeat();

        int cx = (int) enemy.getPosition().getX();
        int cy = (int) enemy.getPosition().getY();
        final int size = 28;

        // Draw gun heat indicator
        if (gunHeat <= 1e-9) {
            // A gun with zero heat gets a full red ring.
            g.setColor(new Color(1, 0.2f,  0.2f, 0.9f));
            g.drawOval(cx - size, cy - size,
                    size * 2, size * 2);
        } else {
            g.setColor(new Color(1, 1,  1, 0.5f));
            // The arc starts at 90 degrees and has negative extent, so it sweeps clockwise in
            // proportion to heat/1.6, capped at a full circle. Example: heat 0.8 gives -180, half
            // a ring.
            g.drawArc(cx - size, cy - size,
                    size * 2, size * 2,
                    90, (int) (-360 * Math.min(1, gunHeat / 1.6)));
        }

        // State label
        g.setColor(Color.WHITE);
        // Turns until ready. Example: heat 0.3 with rate 0.1 is about 3, and subtracting 1e-9
        // stops a value like 3.0000001 from rounding up to 4.
        long ready = (long) Math.ceil(gunHeat / getGunCoolingRate() - 1e-9);

        // The label goes below the ring unless cy+40 would reach the field height, in which case
        // it goes above.
        int labelY = cy + 40 < getBattleFieldHeight()
                ? (cy + size + 4)
                : (cy - size - 12);
        g.drawString(
                String.format(Locale.ROOT,
                        "gun %s",
                        ready <= 0 ? "ready" : ("in " + ready + "t")),
                cx + size + 2, labelY);
    }


    //----------------------------------------------------------------------------------------------------------------------
    // Basic input handlers
    //----------------------------------------------------------------------------------------------------------------------

    @Override
    public void onKeyPressed(KeyEvent e) {
        Overlay.onKeyPressed(e.getKeyCode());
    }

    @Override
    public void onMouseMoved(MouseEvent e) {
        // Mouse position updates go to the overlay.
        Overlay.onMouseMoved(e.getX(), e.getY());
    }

    @Override
    public void onMouseDragged(MouseEvent e) {
        // Dragging is treated as plain movement.
        Overlay.onMouseMoved(e.getX(), e.getY());
    }

    @Override
    public void onMouseExited(MouseEvent e) {
        Overlay.onMouseExited();
    }

    @Override
    public void onMouseClicked(MouseEvent e) {
        Overlay.onMouseClicked(e.getX(), e.getY());
    }
}
