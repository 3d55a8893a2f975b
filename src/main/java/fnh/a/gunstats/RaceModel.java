package fnh.a.gunstats;

import app.geometry.Binning;
import fnh.mega.diagnostics.ExperimentSwitches;

/**
 * A normal approximation of the energy race between us and the enemy, used to
 * rank candidate bullet powers.
 */
public final class RaceModel {

    /**
     * Approximates erf for the absolute value and mirrors it for negative x. The result is
     * symmetric about 0.5.
     */
    public static double normalCdf(double x) {
        double z = Math.abs(x) / Math.sqrt(2.0);
        double t = 1.0 / (1.0 + 0.3275911 * z);
        double erf;
        erf = 1.0 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741 + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-z * z);
        return x >= 0 ? 0.5 * (1.0 + erf) : 0.5 * (1.0 - erf);
    }

    public static double normalPdf(double x) {
        return Binning.gaussian(x) / Math.sqrt(2.0 * Math.PI);
    }

    /**
     * Our energy lost per tick: power spent minus the expected hit bonus, spread over the gun
     * delay, plus our share of the exchange.
     */
    static double ownTerm(double fp, double pHit, int gunDelay, ExchangeModel race) {
        return (fp - BulletMath.bulletHitBonus(fp) * pHit) / gunDelay + race.ourShare;
    }

    static double enemyTerm(double fp, double pHit, int gunDelay, ExchangeModel race) {
        return pHit * BulletMath.bulletDamage(fp) / gunDelay + race.theirShare - race.theirReduction;
    }

    /**
     * The number of ticks until the energy runs out. It is capped at 2000, is 2000 when the loss
     * is not positive, and is 0 when the energy is already gone.
     */
    static double ratio(double energy, double perRunLoss) {
        if (energy <= 0) {
            return 0;
        }
        return perRunLoss > 1e-9 ? Math.min(energy / perRunLoss, 2000) : 2000;
    }

    /**
     * Normal approximation of our energy lead when the first of us runs out, as a z-score.
     * +infinity means the race is already decided for us; -infinity against us.
     */
    public static double raceDiff(double ourEnergy, double enemyEnergy, double fp, double pHit, int gunDelay, ExchangeModel race) {
        double owner = ownTerm(fp, pHit, gunDelay, race);
        double enemown = enemyTerm(fp, pHit, gunDelay, race);
        // Ends the race at whichever side runs out first. mu is our expected energy lead at that
        // point.
        double runs = Math.min(ratio(ourEnergy, owner), ratio(enemyEnergy, enemown));
        double mu = ourEnergy - owner * runs - (enemyEnergy - enemown * runs);
        double m = BulletMath.bulletHitBonus(fp) + BulletMath.bulletDamage(fp);
        // The variance grows with race length. Each shot's swing m varies as a Bernoulli hit.
        double var = runs * (m * m * pHit * (1.0 - pHit) / gunDelay + race.variance);
        // With almost no variance the sign of mu decides: the result is infinite, or 0 when mu is
        // exactly 0.
        if (var < 1e-12) {
            return mu > 0 ? Double.POSITIVE_INFINITY : (mu < 0 ? Double.NEGATIVE_INFINITY : 0);
        }
        return mu / Math.sqrt(var);
    }

    /**
     * P(we win the race) = {@code Phi(raceFitSlope·z + raceFitIntercept)}, where {@code z} is
     * {@link #raceDiff}.
     */
    public static double winProbability(double ourEnergy, double enemyEnergy, double fp, double pHit, int gunDelay, ExchangeModel race, double raceFitSlope, double raceFitIntercept) {
        double d = raceDiff(ourEnergy, enemyEnergy, fp, pHit, gunDelay, race);
        return Double.isInfinite(d) ? (d > 0 ? 1 : 0) : normalCdf(raceFitSlope * d + raceFitIntercept);
    }

    /**
     * Shared mode is on unless the switch is set to exactly "false".
     */
    public static final boolean raceShared = !ExperimentSwitches.getString("race.share", "true").equals("false");

    static double raceWeight = 1;

    /**
     * The race value to rank a candidate shot by: expected damage dealt and taken
     * over the race plus the survival bonuses, weighted by the win probability.
     * In shared mode the enemy's side is scaled by {@code raceWeight}.
     */
    public static double raceValue(double ourEnergy, double enemyEnergy, double fp, double pHit, int gunDelay, ExchangeModel race, double ourPendingBonus, double theirPendingDamage, double pWinSlope, double pWinIntercept) {
        double ownTerm = ownTerm(fp, pHit, gunDelay, race);
        double enemyTerm = enemyTerm(fp, pHit, gunDelay, race);
        double owner = ratio(ourEnergy, ownTerm);
        double enemy = ratio(enemyEnergy, enemyTerm);
        double pWin = winProbability(ourEnergy, enemyEnergy, fp, pHit, gunDelay, race, pWinSlope, pWinIntercept);
        double ourhit = pHit * BulletMath.bulletDamage(fp) / gunDelay;
        // Damage dealt is capped at the enemy's energy. The race lasts until the enemy runs out if
        // we win, or until we run out if we lose.
        double deplete = pWin * Math.min(enemyEnergy, ourhit * enemy) + (1 - pWin) * Math.min(enemyEnergy, ourhit * owner);
        double deplete2 = pWin * Math.min(ourEnergy, race.ourShare * enemy) + (1 - pWin) * Math.min(ourEnergy, race.ourShare * owner);
        return raceShared ? deplete + 60 * pWin + 0.2 * pWin * (ourPendingBonus + deplete) - raceWeight * (deplete2 + 60 * (1 - pWin) + 0.2 * (1 - pWin) * (theirPendingDamage + deplete2)) : deplete - deplete2 + (2 * pWin - 1) * 60 + 0.2 * (pWin * (ourPendingBonus + deplete) - (1 - pWin) * (theirPendingDamage + deplete2));
    }

    /** Index of the candidate power with the highest race value among the first {@code n}. */
    public static int bestChoice(double[] powers, double[] hits, int n, double ourEnergy, double enemyEnergy, double gunCoolingRate, ExchangeModel race, double ourPendingBonus, double theirPendingDamage, double pWinSlope, double pWinIntercept) {
        int bi = 0;
        double best = Double.NEGATIVE_INFINITY;
        // The strict comparison keeps the lowest index on ties. With n of 0 the result is 0.
        for (int i = 0; i < n; i++) {
            int gunDelay = BulletMath.ticksToCool(powers[i], gunCoolingRate);
            double score = raceValue(ourEnergy, enemyEnergy, powers[i], hits[i], gunDelay, race, ourPendingBonus, theirPendingDamage, pWinSlope, pWinIntercept);
            if (score > best) {
                best = score;
                bi = i;
            }
        }
        return bi;
    }
}
