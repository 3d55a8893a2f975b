/*
 * Counts shot decisions by predicted win chance and, at the end of each round, adds them to the
 * totals, and to wins if we won, then logs each bucket used.
 */
package fnh.a.gunstats;

import java.util.Locale;

import app.geometry.MathUtil;
import fnh.core.robot.RoundListeners;
import fnh.mega.diagnostics.Logger;

/** A reliability diagram for the race-winning probability {@code pWin}. */
public final class RaceCalibration {

    static {
        RoundListeners.addPermanentListener(RaceCalibration::flush);
    }

    private static final int buckets = 10;

    private static final long[] totalDecisions = new long[buckets];

    private static final long[] totalWins = new long[buckets];

    private static final long[] pendingDecisions = new long[buckets];

    static int bucketOf(double value) {
        // For example 0.37 falls in bucket 3, and 1.0 is clamped to bucket 9.
        return MathUtil.clampInt((int) (value * buckets), 0, buckets - 1);
    }

    /** Records one shot decision at this {@code pWin}. */
    public static void recordDecision(double pWin) {
        pendingDecisions[bucketOf(pWin)]++;
    }

    public static void flush(boolean weWon) {
        for (int i = 0; i < buckets; i++) {
            totalDecisions[i] += pendingDecisions[i];
            if (weWon) {
                totalWins[i] += pendingDecisions[i];
            }
            pendingDecisions[i] = 0;
        }
        Logger logger = Logger.getInstance();
        for (int i = 0; i < buckets; i++) {
            if (totalDecisions[i] == 0) {
                continue;
            }
            logger.debug(String.format(Locale.ROOT, "Race calibration %.1f-%.1f: decisions %d won %d", i / (double) buckets, (i + 1) / (double) buckets, totalDecisions[i],
                    totalWins[i]));
        }
    }
}
