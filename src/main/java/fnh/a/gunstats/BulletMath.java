package fnh.a.gunstats;

import robocode.Rules;

/**
 * Bullet energy arithmetic based on the Robocode rules: damage, hit bonus,
 * gun cooling and the firepower bins that cooling allows.
 */
public final class BulletMath {

    /** Damage a bullet of the given power deals */
    public static double bulletDamage(final double power) {
        return Rules.getBulletDamage(power);
    }

    /** Energy recovered by the shooter on a hit */
    public static double bulletHitBonus(final double power) {
        return Rules.getBulletHitBonus(power);
    }

    /**
     * Net energy swing of a hit: the bullet damage plus
     * Rules.getBulletHitBonus(power)
     *
     * @param power the power of the shot
     * @return total change in energy
     */
    public static double bulletValue(final double power) {
        return bulletDamage(power) + bulletHitBonus(power);
    }

    /**
     * Expected net gain of a shot: the bullet value weighted by enemyFactor,
     * minus the power spent.
     *
     * @param enemyFactor weight applied to the bullet value
     * @param power power of the shot
     * @return bullet net gain
     */
    public static double netGain(final double enemyFactor, final double power) {
        return enemyFactor * bulletValue(power) - power;
    }

    /**
     * Ticks until the heat of one shot, Rules.getGunHeat(firepower), falls to zero at the given
     * rate. Heat is clamped at zero, so a last partial tick counts as a whole one. Power 3 gives
     * heat 1.6, about 16 ticks at rate 0.1.
     */
    public static int ticksToCool(final double firepower, final double coolingRate) {
        // The negated test also rejects NaN. A zero, negative or NaN rate would never cool the
        // gun, and the loop would not end.
        if (!(coolingRate > 0)) {
            throw new IllegalArgumentException("cooling rate must be positive: " + coolingRate);
        }

        double heat = Rules.getGunHeat(firepower);
        int count;
        for (count = 0; heat > 0; count++) {
            heat -= coolingRate;
            if (heat < 0) {
                heat = 0;
            }
        }
        return count;
    }

    /**
     * For each cooling time from that of power 0.1 to that of power 3.0, finds the highest power
     * that still cools within that many ticks. Index 0 belongs to the shortest time, and the
     * values never decrease.
     */
    public static double[] firepowerBins(final double coolingRate) {
        final int startTicks = ticksToCool(0.1, coolingRate);
        final int endTicks = ticksToCool(3.0, coolingRate);
        final double[] powers = new double[endTicks - startTicks + 1];
        for (int ticks = startTicks; ticks <= endTicks; ticks++) {
            double lo = 0.1;
            double hi = 3.0;
            if (ticksToCool(hi, coolingRate) <= ticks) {
                lo = hi; // even full power cools within this many ticks
            } else {
                // Bisection keeps lo cooling within ticks and hi not, and stops when the two are
                // adjacent doubles.
                while (Math.nextUp(lo) < hi) {
                    final double mid = (lo + hi) / 2.0;
                    if (ticksToCool(mid, coolingRate) <= ticks) {
                        lo = mid;
                    } else {
                        hi = mid;
                    }
                }
            }
            powers[ticks - startTicks] = lo;
        }
        return powers;
    }

    /**
     * Counts from index 1 while the bins fit the energy, with 1e-9 slack for rounding. The result
     * is the first bin that does not fit. It is never below 1, even if bins[0] does not fit, and
     * it is bins.length when all fit. This relies on the bins ascending.
     */
    public static int binIndex(final double[] bins, final double energy) {
        int i = 1;
        while (i < bins.length && bins[i] <= energy + 1e-9) {
            i++;
        }
        return i;
    }

    /**
     * Lowest firepower whose bullet damage reaches the given energy; NaN is
     * returned if even power 3 falls short.
     */
    public static double maxFirepower(final double subjectEnergy) {
        // Begins at the inverse of the damage formula and climbs one ulp at a time, so the guess
        // must sit at or just below the answer. Energy 10 starts at 2.0, whose damage is exactly
        // 10. Energy above 16 needs power over 3 and yields NaN.
        double power = Math.max(0.1, startFirepower(subjectEnergy));
        while (power <= 3.0 && bulletDamage(power) + 1e-9 < subjectEnergy) {
            power = Math.nextUp(power);
        }
        return power > 3.0 ? Double.NaN : power;
    }

    private static double startFirepower(final double energy) {
        // Inverse of the bullet damage formula, used as a starting guess
        return energy <= 4.0 ? energy / 4.0 : (energy + 2.0) / 6.0;
    }

    /**
     * Probability that a volley of the given shots hits strongly enough that the
     * summed damage is at least the energy of the other party, assuming independent
     * hits or misses. Exact computation over up to ten shots.
     *
     * @param probabilities hit probability of each shot
     * @param damages damage of each shot
     * @param n number of shots (at most 10 are used)
     * @param energy the other party's energy a lethal volley must reach or exceed
     * @return probability of a lethal volley
     */
    public static double hitProbability(final double[] probabilities,
                                        final double[] damages,
                                        final int n,
                                        final double energy) {
        // Enumerates all 2^count hit patterns, so the cap of ten shots bounds the work at 1023
        // patterns.
        final int count = Math.min(n, 10);
        double maxDamage = 0.0;
        for (int i = 0; i < count; i++) {
            maxDamage += damages[i];
        }
        // No shots, or a volley that cannot reach the energy even if every shot hits, is never
        // lethal.
        if (count == 0 || maxDamage + 1e-9 < energy) {
            return 0.0;
        }
        double lethal = 0.0;
        // Mask 0, where every shot misses, is never counted, even when the energy is zero or
        // below.
        for (int mask = 1; mask < (1 << count); mask++) {
            double damage = 0.0;
            double probability = 1.0;
            for (int i = 0; i < count; i++) {
                if ((mask & (1 << i)) != 0) {
                    damage += damages[i];
                    probability *= probabilities[i];
                } else {
                    probability *= 1.0 - probabilities[i];
                }
            }
            if (damage + 1e-9 >= energy) {
                lethal += probability;
            }
        }
        return lethal;
    }
}
