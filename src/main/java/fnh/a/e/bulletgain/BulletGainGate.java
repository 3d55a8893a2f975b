package fnh.a.e.bulletgain;

import fnh.mega.diagnostics.Logger;

/**
 * A/B gate for BulletGainScorer. The first rounds alternate states, then we exploit which state scored better (and test the loser occasionally).
 */
public final class BulletGainGate {
    // rounds among the first six that run with the gate on
    static final int[] onRounds = {1, 3, 5};

    private static final Logger log = Logger.getInstance();

    private static final int[] roundCounts = new int[2]; // index 1 = gate on
    // per-state sums of the round balance
    private static final double[] balanceSums = new double[2];
    private static final int[] shotCounts = new int[2];
    private static final int[] hitCounts = new int[2];
    private static boolean on;
    private static boolean gateFavoursOn;
    private static int roundIndex;

    /** decides this round's state */
    public static boolean updateGate() {
        // The first six rounds follow a fixed schedule: off on rounds 0, 2 and 4, on on rounds 1,
        // 3 and 5.
        if (roundIndex < 6) {
            on = false;
            for (int i = 0; i < onRounds.length; i++) on |= onRounds[i] == roundIndex;
        } else {
            gateFavoursOn = favoursOn();
            // 1 in 10 run the non-preferred state
            on = ((roundIndex - 6) % 10 == 9) != gateFavoursOn;
        }
        return on;
    }

    static boolean favoursOn() {
        // not enough data yet
        if (shotCounts[0] == 0 || shotCounts[1] == 0 || roundCounts[0] == 0 || roundCounts[1] == 0) {
            return false;
        }
        // on must hit significantly more often (z above 2) without losing more than 10 balance per round
        double gate = (double) hitCounts[1] / shotCounts[1];
        double bogus = (double) hitCounts[0] / shotCounts[0];
        double bland = (double) (hitCounts[0] + hitCounts[1]) / (shotCounts[0] + shotCounts[1]);
        // Pooled standard error of a two-proportion z-test. For example, 10/40 vs 4/40 pools to
        // 0.175, giving an error of 0.085 and z of about 1.77.
        double pooled = Math.sqrt(bland * (1 - bland) * (1.0 / shotCounts[0] + 1.0 / shotCounts[1]));
        // When every shot hit or none did, z is 0 and off is preferred.
        double bias = pooled > 0 ? (gate - bogus) / pooled : 0;
        double onAvg = balanceSums[1] / roundCounts[1];
        double offAvg = balanceSums[0] / roundCounts[0];
        return bias > 2 && onAvg >= offAvg - 10;
    }

    public static void recordShot(boolean on, boolean scenarioSaw) {
        int i = on ? 1 : 0;
        shotCounts[i]++;
        if (scenarioSaw) hitCounts[i]++;
    }

    /** books the round's balance for the state it ran with and logs the totals of both states */
    public static void recordRound(double survival, double bulletScore) {
        // Reads the state set by the last updateGate, so updateGate must run before each round is
        // booked.
        int i = on ? 1 : 0;
        roundCounts[i]++;
        balanceSums[i] += survival - bulletScore;
        // The round index advances only here.
        roundIndex++;
        log.debug(String.format("BulletGain gate: round %s, balance %+.1f; off %d rounds %+.1f hit %d/%d, on %d rounds %+.1f hit %d/%d; prefer %s",
                on ? "on" : "off", survival - bulletScore,
                roundCounts[0], roundCounts[0] == 0 ? 0.0 : balanceSums[0] / roundCounts[0],
                hitCounts[0], shotCounts[0], roundCounts[1], roundCounts[1] == 0 ? 0.0 : balanceSums[1] / roundCounts[1],
                hitCounts[1], shotCounts[1], favoursOn() ? "on" : "off"));
    }
}
