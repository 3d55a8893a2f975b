package fnh.a.gunstats;

import java.util.Locale;

import fnh.mega.diagnostics.Logger;

/**
 * All counters are static in BulletQuery, so they accumulate over the whole battle and are reported
 * after each round.
 */
final class PowerStats {

    long shots;

    long killShots;

    long floorLimited;

    long skippedByFloor;

    long alreadyDead;

    long notAligned;

    long intercepts;

    long interceptHits;

    double interceptValue;

    long missedMeeting;

    /**
     * Index 0 counts 0.1 shots, and index i counts powerChoices[i-1]. BulletQuery sizes this array as
     * length + 1.
     */
    long[] shotsByChoice;

    long shieldHeld;

    void report() {
        Logger.getInstance()
                .debug(String.format(Locale.ROOT, "Power rules: shots %d, kill shots %d, floor-limited %d, skipped by floor %d, already-dead %d", shots, killShots, floorLimited, skippedByFloor, alreadyDead));
        // Both powerChoices and shotsByChoice stay null until a BulletQuery is built.
        if (BulletQuery.powerChoices == null) {
            return;
        }
        StringBuilder choices = new StringBuilder("Power choice: ");
        for (int i = 0; i < shotsByChoice.length; i++) {
            double power = i == 0 ? 0.1 : BulletQuery.powerChoices[i - 1];
            if (i > 0) {
                choices.append(", ");
            }
            choices.append(String.format(Locale.ROOT, "%.2f %d", power, shotsByChoice[i]));
        }
        Logger.getInstance()
                .debug(choices.toString());
        Logger.getInstance()
                .debug(String.format(Locale.ROOT, "Gun ready but not aligned: %d ticks", notAligned));
        Logger.getInstance()
                .debug(String.format(Locale.ROOT, "Intercepts: fired %d, met an enemy bullet %d, missed their meeting tick %d, valued %.2f in total; shots held for the shield %d", intercepts, interceptHits, missedMeeting, interceptValue, shieldHeld));
    }
}
