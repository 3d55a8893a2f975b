/*
 * Decides each round whether bullet gain is on, keeping per-branch tallies across rounds in static
 * state. isGateOn must be called at the start of a round, because recordRound credits the round to
 * the last value it set and then advances the round counter. recordShot adds shots and hits to the
 * branch named by its flag.
 */
package fnh.aim.gain;

import fnh.mega.diagnostics.Logger;

/** Per-round on/off gate for bullet gain: fixed warm-up rounds, then the branch whose hit rate
 *  is significantly better, with every tenth round spent on the other branch. */
public final class BulletGainGate {
    private BulletGainGate() {}

    /** Warm-up rounds (of the first six) in which the gate is on. */
    static final int[] gateRounds = {1, 3, 5};
    private static final Logger logger = Logger.getInstance();
    // per-branch tallies [off, on]: rounds played and summed score balance
    private static final int[] counts = new int[2];
    private static final double[] balances = new double[2];
    // per-branch shots and hits
    private static final int[] totals = new int[2];
    private static final int[] hits = new int[2];
    private static boolean gateOn;
    private static boolean preferOn;
    private static int rounds;

    /** Whether this round runs with bullet gain on. */
    public static boolean isGateOn() {
        if (rounds < 6) {
            gateOn = false;
            // Rounds 0, 2 and 4 run off; rounds 1, 3 and 5 run on.
            for (final int warmupOn : gateRounds) gateOn |= warmupOn == rounds;
        } else {
            preferOn = prefersOn();
            // Rounds 15, 25, 35 and so on run against the preferred branch, so the other one keeps
            // being measured; all other rounds follow the preference.
            gateOn = ((rounds - 6) % 10 == 9) != preferOn;
        }
        return gateOn;
    }

    /** Two-proportion z-test of the on branch's hit rate against the off branch's, requiring
     *  z above 2 and a mean round balance no more than 10 below the off branch's. */
    static boolean prefersOn() {
        // No preference until both branches have shots and finished rounds.
        if (0 == totals[0] || 0 == totals[1] || 0 == counts[0] || 0 == counts[1]) return false;
        final double p1 = (double) hits[1] / totals[1];
        final double p0 = (double) hits[0] / totals[0];
        final double pp = (double) (hits[0] + hits[1]) / (totals[0] + totals[1]);
        final double se = Math.sqrt(pp * (1 - pp) * (1.0 / totals[0] + 1.0 / totals[1]));
        // Example: on 30/100 and off 20/100 give pooled 0.25, se ≈ 0.061 and z ≈ 1.6, too low to
        // prefer on.
        final double z = se > 0 ? (p1 - p0) / se : 0.0;
        final double avg1 = balances[1] / counts[1];
        final double avg0 = balances[0] / counts[0];
        return z > 2.0 && avg1 >= avg0 - 10.0;
    }

    /** Attributes one finished round's balance to the branch it ran with. */
    public static void recordRound(final double charged, final double billed) {
        final int branch = gateOn ? 1 : 0;
        ++counts[branch];
        // The round's balance is charged minus billed.
        balances[branch] += charged - billed;
        ++rounds;
        if (Logger.enabled) logger.debug(String.format(
            "BulletGain gate: round %s, balance %+.1f; off %d rounds %+.1f hit %d/%d, on %d rounds %+.1f hit %d/%d; prefer %s",
            gateOn ? "on" : "off",
            Double.valueOf(charged - billed),
            Integer.valueOf(counts[0]),
            Double.valueOf(0 == counts[0] ? 0.0 : balances[0] / counts[0]),
            Integer.valueOf(hits[0]), Integer.valueOf(totals[0]),
            Integer.valueOf(counts[1]),
            Double.valueOf(0 == counts[1] ? 0.0 : balances[1] / counts[1]),
            Integer.valueOf(hits[1]), Integer.valueOf(totals[1]),
            prefersOn() ? "on" : "off"));
    }

    public static void recordShot(final boolean own, final boolean hit) {
        final int branch = own ? 1 : 0;
        ++totals[branch];
        if (hit) ++hits[branch];
    }
}
