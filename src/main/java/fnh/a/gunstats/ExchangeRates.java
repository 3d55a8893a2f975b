package fnh.a.gunstats;

import java.util.Locale;

import app.geometry.MathUtil;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import fnh.core.robot.RoundListeners;
import robocode.Rules;

/**
 * Records own and enemy firing and derives per-tick damage, firepower and
 * bonus rates, from which the exchange models are built.
 */
public final class ExchangeRates {

    private static double ticks;
    private static long ourShots;
    private static double ourDamage;
    private static long theirShots;
    private static double theirDamage;
    private static double theirBonus;
    /** Sum of predicted hit probabilities and count of actual hits */
    private static double expectedHits;
    private static double hits;
    /** Pending payoffs exchanged since the last reset */
    private static double ourPendingBonus;
    private static double theirPendingDamage;
    /** Budgets of each side accumulated over finished rounds */
    private static double ourBudget;
    private static double theirBudget;

    /** Prior share used when weighting the race */
    private static final double sharePrior = ExperimentSwitches.getDouble("race.sharePrior", 0.5);

    private static final ExchangeModel ourModel = new ExchangeModel();
    private static final ExchangeModel theirModel = new ExchangeModel();

    /** Empties accrued pending values */
    public static void resetPending() {
        theirPendingDamage = 0;
        ourPendingBonus = 0;
    }

    /** Adds one tick to the horizon and updates the race weight when shared */
    public static void updatePrior() {
        ++ticks;
        if (RaceModel.raceShared) {
            // Our budget, pending bonus and prior share of 120, over the enemy's counterparts.
            // With empty budgets and a prior of 0.5, this is 60 / 60 = 1.
            RaceModel.raceWeight = (ourBudget + ourPendingBonus + sharePrior * 120) / (theirBudget + theirPendingDamage + (1.0 - sharePrior) * 120);
        }
    }

    /** Account for our shot */
    public static void recordOurShot(final double power) {
        ++ourShots;
        // Sums the firepower spent, not bullet damage, so damagePerShot averages firepower.
        ourDamage += power;
    }

    /** Account for the impact of an enemy shot on us */
    public static void recordTheirShot(final double power) {
        final double expectedDamage = BulletMath.bulletDamage(power);
        ++theirShots;
        theirDamage += expectedDamage;
        theirBonus += BulletMath.bulletHitBonus(power);
        // Enemy damage and pending damage use bullet damage, not power. The enemy's hit bonus is
        // kept separately.
        theirPendingDamage += expectedDamage;
    }

    /** Account for a bonus exchanged with each shot */
    public static void addOurBonus(final double bonus) {
        ourPendingBonus += bonus;
    }

    /** Estimates the calibration factor for accuracy of hit probability prediction */
    public static void recordHit(final double probability, final boolean hit) {
        // Capped at one, so a probability above one adds at most one expected hit per shot.
        expectedHits += Math.min(1.0, probability);
        if (hit) {
            ++hits;
        }
    }

    /** Pending our-bonus load in the current round */
    public static double getOurPendingBonus() {
        return ourPendingBonus;
    }

    /** Pending their-damage load currently imposed on us in the current round */
    public static double getTheirPendingDamage() {
        return theirPendingDamage;
    }

    /**
     * Correction factor to the predicted hit probability, estimated from actual
     * hits/misses
     */
    public static double getCalibration() {
        // A prior of 8 hits per 20 expected gives 0.4 with no data. 30 hits over 50 expected gives
        // 38 / 70, about 0.54.
        return (hits + 8.0) / (expectedHits + 20.0);
    }

    /** Leaves a probability-like value in a safe range after calibration */
    public static double calibratedRate(final double rate) {
        // Keeps the calibrated rate within 0.01 to 0.9, whatever the factor is.
        return MathUtil.clamp(getCalibration() * rate, 0.01, 0.9);
    }

    private static double priorWeight() {
        return 20.0;
    }

    /** Shots per tick, with the prior blended in */
    private static double ourFireRate() {
        // A prior of 20 shots over 300 ticks, so before any data the rate is 1/15 per tick.
        return (ourShots + priorWeight()) / (ticks + 300.0);
    }

    private static double damagePerShot() {
        // A prior of 20 shots at power 1.5, so with no shots this is exactly 1.5.
        return (ourDamage + priorWeight() * 1.5) / (ourShots + priorWeight());
    }

    private static double shotShare() {
        // A prior of 2 enemy shots per 20 of ours. It starts at 0.1, stays above zero, and is
        // capped at 1.
        return MathUtil.clamp((theirShots + priorWeight() * 0.1) / (ourShots + priorWeight()), 0.0, 1.0);
    }

    /** Average firepower spent per tick */
    public static double ourDamageRate() {
        return ourFireRate() * damagePerShot();
    }

    /** Averaged damage per tick that enemy imposes on us */
    public static double theirDamageRate() {
        // Prior of 0.1 shots per prior weight at power 1.5
        final double priorDamage = (priorWeight() * 0.1 * BulletMath.bulletDamage(1.5));
        // With no data this is 14 over 300 ticks, about 0.047 per tick, as power 1.5 deals 7
        // damage.
        return (theirDamage + priorDamage) / (ticks + 300.0);
    }

    /** Averaged bonus per tick the enemy receives */
    public static double theirBonusRate() {
        // Prior of 0.1 shots per prior weight at power 1.5
        final double priorBonus = (priorWeight() * 0.1 * BulletMath.bulletHitBonus(1.5));
        // The hit bonus of power 1.5 is 4.5, so with no data this is 9 / 300 = 0.03 per tick.
        return (theirBonus + priorBonus) / (ticks + 300.0);
    }

    /** Exchange model using the overall shot share */
    public static ExchangeModel buildOurModel() {
        final double shotPower = damagePerShot();
        final double share = shotShare();
        final double bulletValue = BulletMath.bulletDamage(shotPower) + BulletMath.bulletHitBonus(shotPower);
        // The same model object is refilled and returned on every call, so an earlier result
        // changes with the next call.
        ourModel.set(
                theirDamageRate(),
                ourDamageRate(),
                theirBonusRate(),
                ourFireRate() * bulletValue * bulletValue * share * (1 - share));
        return ourModel;
    }

    /** Reveals the bullet speed our typical shot would have */
    public static double bulletSpeed() {
        return Rules.getBulletSpeed(damagePerShot());
    }

    /** Exchange model for a shot at the given distance and wall term, using the far hit model */
    public static ExchangeModel buildModel(final double distance, final double wallTerm) {
        final double shotPower = damagePerShot();
        final double hitChance = FlightTimeHitModel.farModel.
                hitProbabilityAtDistanceWall(distance, shotPower, wallTerm);
        // Enemy rates are scaled by this distance's hit chance relative to the shot share.
        // shotShare never reaches zero, as its prior numerator is 2.
        final double hitFactor = hitChance / shotShare();
        final double bulletValue = BulletMath.bulletDamage(shotPower) + BulletMath.bulletHitBonus(shotPower);
        // theirModel is likewise reused across calls, including those made through modelFor and
        // expectedDamage.
        theirModel.set(
                theirDamageRate() * hitFactor,
                ourDamageRate(),
                theirBonusRate() * hitFactor,
                ourFireRate() * bulletValue * bulletValue * hitChance * (1 - hitChance));
        return theirModel;
    }

    /** Expected damage and bonus rate at a distance, without wall term */
    public static double expectedDamage(final double distance) {
        final ExchangeModel model = modelFor(distance);
        return model.ourShare + model.theirReduction;
    }

    /** The exchange model at a given distance with no wall term */
    public static ExchangeModel modelFor(final double distance) {
        return buildModel(distance, 0);
    }

    /** Adds the pending values to the budgets, weighting the losing side's share */
    static void updatePending(final boolean log) {
        if (log) {
            // The flagged side gets its pending value weighted by 1.2 plus 60; the other side adds
            // its pending value unchanged.
            ourBudget += ourPendingBonus * 1.2 + 60.0;
            theirBudget += theirPendingDamage;
        } else {
            theirBudget += theirPendingDamage * 1.2 + 60.0;
            ourBudget += ourPendingBonus;
        }
    }

    /** Logs the exchange rates and calibration factor */
    public static void logRates() {
        Logger.getInstance().debug(String.format(Locale.ROOT,
                "Exchange rates: enemy damage/tick %.4f, fire/tick %.4f, bonus/tick %.4f, our calibration factor %.3f",
                theirDamageRate(), ourDamageRate(), theirBonusRate(), getCalibration()));
    }

    static {
        RoundListeners.addPermanentListener(e -> {
            logRates();
            // Logs before folding pending values into the budgets. Pending values are not cleared
            // here, only by resetPending.
            updatePending(e);
        });
    }
}
