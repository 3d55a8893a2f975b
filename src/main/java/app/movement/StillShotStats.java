package app.movement;

import java.util.Locale;

/**
 * Counters for ticks with an aim tick ahead: how many were seen, the summed long-still value
 * and on how many of them the winner stayed long still.
 */
final class StillShotStats {

    long ticks;
    double valueSum;
    long winnerTicks;

    String describe() {
        // The mean is printed as 0 when no tick was counted, which avoids a division by zero.
        return String.format(Locale.ROOT, "Still shot: %d ticks with an aim tick ahead, mean long-still"
                + " value %.3f, winner long still then on %d", ticks, ticks == 0 ? 0 : valueSum / ticks, winnerTicks);
    }
}
