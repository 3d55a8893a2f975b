/*
 * Picks the power, or an intercept, for the next shot and fires it once the gun is cool and
 * aligned. plan runs each tick and resets then sets the mode, power and flags; firedThisTurn reads
 * them, rechecks power against current energy and fires or holds. Static lists shared by every
 * instance track fired intercepts and their deadlines; advance, record and resetRound keep them
 * current from outside. Static counters feed PowerStats, which is reported after every round.
 */
package fnh.a.gunstats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;
import fnh.gun.stats.GunStats;
import fnh.gun.stats.RaceFit;
import fnh.gun.stats.Rating;
import predictability.TickCounter;
import fnh.core.robot.BaseRobot;
import fnh.core.robot.RoundListeners;
import fnh.mega.diagnostics.ExperimentSwitches;
import robocode.Bullet;

/**
 * Decides how much power to fire with.
 *
 * <p>Each candidate power is scored by {@code RaceModel} and the best one is
 * taken, unless an intercept shot is worth more.</p>
 */
public class BulletQuery {

    static {
        // Reports the accumulated power counters at the end of every round.
        RoundListeners.addPermanentListener(won -> reportStats());
    }

    /**
     * On unless the switch is set to anything other than "true".
     */
    private final static boolean shieldDisabled = ExperimentSwitches.getString("shield.disabled", "true").equals("true");

    BaseRobot robot;
    Targeting test;
    private final TickCounter shieldState;
    private double maxPower = 1.1;
    private Bullet lastBullet;
    /**
     * The gun counts as aligned only when its remaining turn is within this tolerance.
     */
    private static final double alignTolerance = Math.toRadians(0.001);
    private boolean intercepting;
    private double interceptRisk = Double.NaN;
    private double interceptValue;
    private Rating interceptPlan;
    /**
     * Long.MAX_VALUE means no shield deadline; any other value makes choosePowerIndex drop powers
     * that would still be cooling past it.
     */
    private long interceptDeadline = Long.MAX_VALUE;
    private boolean noChoice;
    private Rating lastIntercept;
    private double power = 1.1;
    private double floorPower;
    private ShotMode mode = ShotMode.NORMAL;
    private boolean noShotLogged;
    private boolean waiting;
    private int missCount;
    private boolean holdLogged;
    private boolean racing;
    /**
     * Keeps the last raced power so that plan can reuse it while the gun is hot.
     */
    private double chosenPower = 1.1;
    private double winProbability = Double.NaN;

    private double shotRaceValue = Double.NaN;

    /**
     * These lists are static, so they are shared by every BulletQuery instance. deadlineBullets and
     * deadlineTicks are parallel: entry i of one belongs to entry i of the other, so every add and
     * remove must touch both.
     */
    private static final List interceptBullets = new ArrayList<>();
    private static final List deadlineBullets = new ArrayList<>();
    private static final List deadlineTicks = new ArrayList<>();

    /**
     * Counts deadline entries as missed meetings once now is more than one tick past their
     * deadline: a deadline of 50 expires at now 52. Walking backwards keeps removals from shifting
     * entries not yet visited.
     */
    public static void advance(long now) {
        int expired = 0;
        for (int i = deadlineBullets.size() - 1; i >= 0; i--) {
            if ((long) deadlineTicks.get(i) + 1 < now) {
                deadlineBullets.remove(i);
                deadlineTicks.remove(i);
                expired++;
            }
        }
        stats.missedMeeting += expired;
    }

    /**
     * Clears only the deadline lists; nothing is counted as missed.
     */
    public static void resetRound() {
        deadlineBullets.clear();
        deadlineTicks.clear();
    }

    /**
     * Only bullets fired as intercepts are looked up. Their deadline entry is dropped here, so
     * advance never counts a resolved bullet as a missed meeting.
     */
    public static void record(Bullet bullet, boolean hit) {
        // A bullet not fired as an intercept falls through without effect.
        for (int i = 0; i < interceptBullets.size(); i++) {
            if (((Bullet) interceptBullets.get(i)).equals(bullet)) {
                int d = deadlineBullets.indexOf(bullet);
                if (d >= 0) {
                    deadlineBullets.remove(d);
                    deadlineTicks.remove(d);
                }
                if (hit) {
                    stats.interceptHits++;
                }
                interceptBullets.remove(i);
                return;
            }
        }
    }

    /**
     * True while the bullet is still a fired intercept that record has not resolved.
     */
    public static boolean isMiss(Bullet bullet) {
        return interceptBullets.contains(bullet);
    }

    /**
     * Per-instance scratch for the hit chance of each power; only the first k entries from
     * choosePowerIndex are filled.
     */
    private final double[] hitChances;

    private final double coolingRate;
    /**
     * Scratch for up to ten pending bullets: calibrated hit chance in X and damage in Y.
     */
    private final double[] wallHistoryX = new double[10];
    private final double[] wallHistoryY = new double[10];

    /** how the last {@code plan} settled the intercept: 2 taken, 1 outvalued by the shot, 0 otherwise */
    private int decision;

    private boolean heldForShield;

    /**
     * powerChoices is computed once, from the first robot's cooling rate, and shared by all later
     * instances.
     */
    public BulletQuery(BaseRobot robot, Targeting test, TickCounter shieldState) {
        this.robot = robot;
        this.test = test;
        this.shieldState = shieldState;
        this.coolingRate = robot.getGunCoolingRate();
        if (powerChoices == null) {
            powerChoices = BulletMath.firepowerBins(coolingRate);
            stats.shotsByChoice = new long[powerChoices.length + 1];
        }
        hitChances = new double[powerChoices.length];
    }

    public double getPower() {
        return this.power;
    }

    public double getChosenPower() {
        return this.chosenPower;
    }

    public boolean isVirtual() {
        return intercepting;
    }

    /**
     * False while the gun cools, while holding, when the floor forbids a shot or when an intercept
     * is planned.
     */
    public boolean isFirePossible() {
        return !this.racing && !waiting && this.floorPower > 0 && mode != ShotMode.INTERCEPT;
    }

    public Rating virtualBullet() {
        return mode == ShotMode.INTERCEPT ? interceptPlan : null;
    }

    /** The planned intercept's gun heading, or NaN when no intercept is planned. */
    public double gunAngle() {
        Rating plan = virtualBullet();
        return plan == null ? Double.NaN : plan.angle;
    }

    /** True while the gun is held, so the caller takes no fallback heading. */
    public boolean hasFallback() {
        return waiting;
    }

    /** The power the planned shot will fire at, or 0 when no shot is planned. */
    public double getPlan() {
        return floorPower;
    }

    public int shotKind() {
        return decision;
    }

    public boolean hasVirtualShot() {
        return this.heldForShield;
    }

    public Rating nextVirtual() {
        return lastIntercept;
    }

    public double getInterceptRisk() {
        return interceptRisk;
    }

    private static final PowerStats stats = new PowerStats();

    /**
     * The shield deadline suffix is appended whenever a deadline is set.
     */
    public String describe() {
        String deadline = interceptDeadline == Long.MAX_VALUE ? "" : " \u00b7 shield deadline t" + interceptDeadline;
        if (racing) {
            return String.format(Locale.ROOT, "gun cooling \u00b7 race power %.2f%s", chosenPower, deadline);
        }
        if (waiting) {
            return "gun holding (waiting for the enemy to disable itself)" + deadline;
        }
        if (floorPower <= 0) {
            return "no shot: the floor forbids it" + deadline;
        }
        if (mode == ShotMode.INTERCEPT && interceptPlan != null) {
            return String.format(Locale.ROOT, "next shot INTERCEPT %.2f \u00b7 value %+.2f%s", floorPower, interceptPlan.value, interceptPlan.shielding ? " \u00b7 shielding" : "");
        }
        return String.format(Locale.ROOT, "next shot %s %.2f \u00b7 race P(win) %.2f%s", mode, floorPower, winProbability, deadline);
    }

    public Bullet firedBullet() {
        return lastBullet;
    }

    /**
     * Every field plan sets is reset first, so a return at any step leaves no shot from a previous
     * tick; with no target floorPower stays 0.
     */
    public void plan(double reserve, double shieldDrain, Rating intercept, long interceptDeadline) {
        decision = 0;
        this.interceptDeadline = interceptDeadline;
        Wave wave = test.getTarget();
        interceptRisk = Double.NaN;
        mode = ShotMode.NORMAL;
        power = maxPower;
        floorPower = 0;
        shotRaceValue = Double.NaN;
        winProbability = Double.NaN;
        racing = false;
        waiting = false;
        if (wave == null) {
            return;
        }
        ExchangeRates.updatePrior();
        // Counts planning ticks where the enemy is alive but below 0.1 energy; chooseMode reads
        // this count.
        if (wave.getEnergy() > 0 && wave.getEnergy() < 0.1) {
            missCount++;
        }
        // With the switch on, a shielding intercept is taken at once when the enemy is nearly
        // disabled, the gun is cool by next tick and we keep 0.1 energy after paying for it.
        if (shieldDisabled && intercept != null && intercept.shielding && wave.getEnergy() < 0.1 && robot.getGunHeat() <= coolingRate + EPS && intercept.power <= robot.getEnergy() - 0.1 - EPS) {
            applyIntercept(intercept);
            return;
        }
        // In ram mode the gun holds; firedThisTurn then counts held fire.
        if (shieldState.getMode() == predictability.FireMode.RAM) {
            power = 0.1;
            waiting = true;
            return;
        }
        double shotPower;
        if (wave.getEnergy() <= 0) {
            power = 0.1;
            shotPower = 0.1;
        } else if (robot.getGunHeat() > coolingRate + EPS) {
            racing = true;
            power = chosenPower;
            return;
        } else {
            int idx = choosePowerIndex(wave, reserve);
            // A negative index means the shield deadline left no power; shieldHeld counts each
            // unbroken run of such ticks once.
            if (idx < 0) {
                if (!noChoice) {
                    stats.shieldHeld++;
                }
                noChoice = true;
                return;
            }
            noChoice = false;
            double race = chosenPower = powerChoices[idx];
            // expected net energy gain of a normal shot at this power
            double breakEven = hitChances[idx] * (BulletMath.bulletDamage(race) + BulletMath.bulletHitBonus(race)) - race;
            if (intercept != null) {
                // For example, hit chance 0.25 and damage plus bonus 10 at power 2 give breakEven
                // 0.25·10 − 2 = 0.5, so an intercept worth 0.4 gets decision 1.
                decision = intercept.value <= Math.max(0, breakEven) ? 1 : 0;
            }
            // The intercept replaces the shot only if it beats the shot's gain, is affordable with
            // 0.1 to spare and the enemy is not disabled.
            if (intercept != null && intercept.value > Math.max(0, breakEven) && intercept.power <= robot.getEnergy() - 0.1 - EPS && wave.getEnergy() >= 0.1) {
                applyIntercept(intercept);
                return;
            }
            // The kill cap runs first, so the death check sees the already reduced power.
            shotPower = capForDeath(capForKill(race, wave.getEnergy()), wave.getEnergy());
            switch (chooseMode(wave, shieldDrain)) {
            case WAIT:
                waiting = true;
                power = 0.1;
                if (!holdLogged) {
                    RoundStats.countWait();
                }
                holdLogged = true;
                return;
            default:
                break;
            }
        }
        // power is the shot's power before the energy floor; floorPower is what will be fired, 0
        // if energy cannot cover it.
        power = shotPower;
        floorPower = capForFloor(shotPower, reserve);
    }

    /**
     * decision 2 marks the intercept as taken.
     */
    private void applyIntercept(Rating plan) {
        decision = 2;
        mode = ShotMode.INTERCEPT;
        floorPower = plan.power;
        power = plan.power;
        interceptRisk = plan.risk;
        interceptValue = plan.value;
        interceptPlan = plan;
    }

    private FireMode chooseMode(Wave wave, double shieldDrain) {
        FireMode r = RoundStats.chooseMode(wave.getEnergy(), RoundStats.lowEnergyRate(), missCount);
        // A non-normal mode survives only if RoundStats judges the ram worthwhile given our
        // energy, the shield drain and the win chance of a 0.1 shot.
        return r == FireMode.NORMAL ? r : RoundStats.isRamWorthwhile(robot.getEnergy(), shieldDrain, evaluatePower(0.1, wave)) ? r : FireMode.NORMAL;
    }

    private double evaluatePower(double power, Wave wave) {
        double hitProbability = FlightTimeHitModel.nearModel
                .hitProbabilityAtDistanceWall(distanceTo(wave), power, getWallFactor(wave));
        double raceValue = RaceModel.raceDiff(robot.getEnergy(), wave.getEnergy(), power, hitProbability, BulletMath.ticksToCool(power, coolingRate), ExchangeRates.buildOurModel());
        // An infinite race value means the race is decided, mapped straight to 1 or 0.
        return Double.isInfinite(raceValue) ? raceValue > 0 ? 1 : 0 : RaceModel.normalCdf(RaceFit.getSlope() * raceValue + RaceFit.getOffset());
    }

    private double getWallFactor(Wave wave) {
        // 0 when the wall term is off, otherwise one minus the fraction that inBoundsFraction
        // reports.
        return !FlightTimeHitModel.wallTermEnabled ? 0 : 1 - FlightTimeHitModel.inBoundsFraction(robot.getX(), robot.getY(), wave.getOrigin().getX(), wave.getOrigin().getY(), 14,
                robot.getBattleFieldWidth(), robot.getBattleFieldHeight());
    }

    private double distanceTo(Wave wave) {
        return robot.getPosition().distanceTo(wave.getOrigin());
    }

    private int choosePowerIndex(Wave wave, double reserve) {
        // k bounds the candidates to the first k powers affordable while keeping 0.1 plus the
        // reserve.
        int k = BulletMath.binIndex(powerChoices, robot.getEnergy() - 0.1 - reserve);
        if (interceptDeadline != Long.MAX_VALUE) {
            long now = robot.getTime();
            // drop powers whose next shot would come after the shield deadline
            while (k > 0 && now + 1 + BulletMath.ticksToCool(powerChoices[k - 1], coolingRate) > interceptDeadline) {
                k--;
            }
            if (k == 0) {
                return -1;
            }
        }
        FlightTimeHitModel.nearModel
                .fillHitProbabilities(distanceTo(wave), powerChoices, k, hitChances, getWallFactor(wave));
        ExchangeModel model = ExchangeRates.buildOurModel();
        double slope = RaceFit.getSlope();
        double intercept = RaceFit.getOffset();
        double energy = robot.getEnergy();
        double enemy = wave.getEnergy();
        int best = RaceModel.bestChoice(powerChoices, hitChances, k, energy, enemy, coolingRate, model, ExchangeRates.getOurPendingBonus(), ExchangeRates.getTheirPendingDamage(),
                slope, intercept);
        // Stores the race value and win probability of the chosen power; firedThisTurn feeds them
        // to calibration if the shot fires.
        this.shotRaceValue = RaceModel.raceDiff(energy, enemy, powerChoices[best], hitChances[best], BulletMath.ticksToCool(powerChoices[best], coolingRate), model);
        this.winProbability = RaceModel.normalCdf(slope * shotRaceValue + intercept);
        return best;
    }

    private double capForKill(double power, double enemyEnergy) {
        double killPower = BulletMath.maxFirepower(enemyEnergy);
        // Sets KILL when less power than chosen is enough for the kill.
        if (killPower < power) {
            mode = ShotMode.KILL;
            return killPower;
        }
        return power;
    }

    private double capForDeath(double power, double enemyEnergy) {
        if (power <= 0.1) {
            return power;
        }
        // Only the first ten pending bullets fit in the scratch arrays.
        int len = Math.min(GunStats.pendingCount(), wallHistoryX.length);
        for (int i = 0; i < len; i++) {
            wallHistoryX[i] = HitCalibration.calibrate(GunStats.getPHit(i));
            wallHistoryY[i] = BulletMath.bulletDamage(GunStats.getPower(i));
        }
        // bullets already in flight very likely finish the enemy
        if (BulletMath.hitProbability(wallHistoryX, wallHistoryY, len, enemyEnergy) < 0.9) {
            return power;
        }
        mode = ShotMode.DEAD;
        return 0.1;
    }

    /**
     * For example energy 1.5, reserve 0.5 and power 2 give available 0.9, so the shot is cut to
     * 0.9 and marked FLOOR; a kill shot waives the reserve.
     */
    private double capForFloor(double power, double shieldDrain) {
        double r = shieldDrain;
        if (mode == ShotMode.KILL) {
            r = 0;
        }
        double available = robot.getEnergy() - (0.1 + r);
        if (power <= available + EPS) {
            return power;
        }
        // Below about 0.1 there is no shot at all; otherwise the floor of 0.1 is kept.
        if (available < 0.099999999) {
            return 0;
        }
        mode = ShotMode.FLOOR;
        return Math.max(available, 0.1);
    }

    /**
     * Rechecks the planned power at firing time against current energy, without the reserve; a
     * shielding intercept is fired at its planned power or not at all.
     */
    private double capPower(Wave wave) {
        if (floorPower == 0) {
            return 0;
        }
        if (shieldDisabled && mode == ShotMode.INTERCEPT && interceptPlan.shielding) {
            return floorPower <= robot.getEnergy() - 0.1 + EPS ? floorPower : 0;
        }
        double p;
        if (wave.getEnergy() <= 0) {
            p = Math.min(floorPower, 0.1);
        } else {
            p = capForKill(floorPower, wave.getEnergy());
        }
        double available = robot.getEnergy() - 0.1;
        if (p <= available + EPS) {
            return p;
        }
        if (available < 0.099999999) {
            return 0;
        }
        mode = ShotMode.FLOOR;
        return Math.max(available, 0.1);
    }

    /**
     * Checks run in order: target, gun heat, hold, race, power cap, alignment; only the last
     * fires.
     */
    public boolean firedThisTurn() {
        heldForShield = false;
        Wave wave = test.getTarget();
        if (wave == null) {
            return false;
        }
        // Resetting noShotLogged here lets the next cool-gun floor skip be counted again.
        if (robot.getGunHeat() > 0) {
            noShotLogged = false;
            return false;
        }
        if (waiting) {
            if (this.shieldState.getMode() == predictability.FireMode.RAM) {
                RoundStats.countHeldFire();
            }
            return false;
        }
        if (racing) {
            return false;
        }
        double capped = capPower(wave);
        if (capped < 0.1) {
            if (!noShotLogged) {
                stats.skippedByFloor++;
            }
            noShotLogged = true;
            return false;
        }
        if (Math.abs(robot.getGunTurnRemainingRadians()) < alignTolerance) {
            lastBullet = robot.setFireBullet(capped);
            intercepting = mode == ShotMode.INTERCEPT;
            lastIntercept = intercepting ? interceptPlan : null;
            // Only intercepts with a real deadline get a deadline entry, so advance can count the
            // ones that miss their meeting tick.
            if (intercepting && lastBullet != null && interceptPlan.deadline != Long.MAX_VALUE) {
                deadlineBullets.add(lastBullet);
                deadlineTicks.add(interceptPlan.deadline);
            }
            if (intercepting && lastBullet != null) {
                interceptBullets.add(lastBullet);
                stats.interceptValue += interceptValue;
            }
            test.onFire(robot, capped, false);
            recordShot(mode, capped);
            // Tracks the bullet when an earlier hold was logged and the enemy is now disabled.
            if (holdLogged && wave.getEnergy() < 0.1) {
                RoundStats.trackBullet(lastBullet);
            }
            // winProbability is NaN unless choosePowerIndex ran in this tick's plan, so intercept
            // and zero-energy shots feed no calibration.
            if (!Double.isNaN(winProbability)) {
                RaceCalibration.recordDecision(winProbability);
                RaceFit.addSample(shotRaceValue);
            }
            return true;
        }
        stats.notAligned++;
        // An intercept blocked only by alignment is flagged as held for the shield.
        heldForShield = mode == ShotMode.INTERCEPT;
        return false;
    }

    /**
     * Index 0 holds 0.1 shots; otherwise the first i with powerChoices[i-1] not below the power.
     * With choices {0.5, 1, 2} and power 1 the loop stops at index 2; powers above every choice
     * land in the last slot.
     */
    private static void recordShot(ShotMode mode, double power) {
        int idx = 0;
        if (power > 0.100000001) {
            idx = 1;
            while (idx < powerChoices.length && powerChoices[idx - 1] < power - EPS) {
                idx++;
            }
        }
        stats.shotsByChoice[idx]++;
        stats.shots++;
        switch (mode) {
        case KILL:
            stats.killShots++;
            break;
        case FLOOR:
            stats.floorLimited++;
            break;
        case DEAD:
            stats.alreadyDead++;
            break;
        case INTERCEPT:
            stats.intercepts++;
            break;
        default:
            break;
        }
    }

    public static void reportStats() {
        stats.report();
    }

    /**
     * Slack for comparing powers and energies as doubles.
     */
    private static final double EPS = 1e-9;

    /**
     * Null until the first BulletQuery is constructed.
     */
    static double[] powerChoices = null;
}
