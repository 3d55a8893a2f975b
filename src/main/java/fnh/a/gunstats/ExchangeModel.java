package fnh.a.gunstats;

/**
 * Per-tick energy rates of the exchange of fire, as ExchangeRates builds them for RaceModel:
 * what the enemy's shots take from us, what firing costs them and what their hits give back.
 * ExchangeRates refills one instance on each build.
 */
final class ExchangeModel {

    /** Our energy lost per tick to the enemy's bullets */
    double ourShare;
    /** The enemy's energy spent per tick on firing */
    double theirShare;
    /** The enemy's energy regained per tick by its hits, taken off its loss */
    double theirReduction;
    /** Variance per tick of the exchange */
    double variance;

    void set(final double damageRate, final double fireRate, final double bonusRate, final double variance) {
        this.ourShare = damageRate;
        this.theirShare = fireRate;
        this.theirReduction = bonusRate;
        this.variance = variance;
    }
}
