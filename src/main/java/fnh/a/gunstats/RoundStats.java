package fnh.a.gunstats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import fnh.mega.diagnostics.Logger;
import fnh.core.robot.RoundListeners;
import robocode.Bullet;

/**
 * Per-round records that persist across rounds of a duel: enemy energy
 * observations, fire/wait counters with smoothed rates, and the diagnostic
 * dumps for the end of battle.
 */
public final class RoundStats {

    private static long lowEnergyRounds;
    private static long selfDisabledRounds;
    private static long enemiesDisabled;
    private static long ramsAttempted;
    private static long ramKills;
    private static long heldFireTicks;
    private static long waitTicks;
    private static long fallbackKills;

    /** Own bullets in flight, tracked for fallback-kill credit */
    private static final List liveBullets = new ArrayList(2);

    private static boolean enemyLowEnergy;
    private static boolean enemyKilledByUs;
    private static boolean enemyDisabled;

    /** Tick of the most recent own fire and most recent event signal */
    private static long lastFireTime = -1000;
    /**
     * Both start far in the past, so a first fire or event is never within one tick of the other.
     */
    private static long lastEventTime = -1000;
    /** Whether the latest event signal has already been credited as a ram kill */
    private static boolean firedThisTick;

    /** Resets all per-round counters for a new round */
    private static void resetRoundState() {
        enemyDisabled = enemyKilledByUs = enemyLowEnergy = false;
        lastEventTime = lastFireTime = -1000;
        firedThisTick = false;
    }

    /** Laplace-smoothed rate observed across rounds */
    static double smoothedRate(final long events, final long rounds) {
        // Adds one event and three rounds as a prior. No rounds gives 1/3; 2 events in 5 rounds
        // gives 3/8.
        return (events + 1.0) / (rounds + 3.0);
    }

    /** Endgame fire policy given the own and enemy energies and remaining time */
    static FireMode chooseMode(final double ourEnergy,
                               final double enemyEnergy,
                               final int timeRemaining) {
        // WAIT is chosen only when we are below 0.1 energy, the enemy has at least 0.5, and fewer
        // than 120 ticks remain.
        if (enemyEnergy < 0.5 || ourEnergy >= 0.1) {
            return FireMode.NORMAL;
        }
        return timeRemaining < 120 ? FireMode.WAIT : FireMode.NORMAL;
    }

    /** Whether a ram is worth trying given our energy, the distance and the chance of success */
    static boolean isRamWorthwhile(final double ourEnergy,
                                   final double distance,
                                   final double rammingChance) {
        // The energy needed grows with distance: at distance 20 we need 50, along with a ram
        // chance of at least 0.9.
        return ourEnergy >= 10 + 2 * distance && rammingChance >= 0.9;
    }

    /** Smoothed rate of rounds with the enemy disabled by us among low-energy rounds */
    public static double lowEnergyRate() {
        return smoothedRate(selfDisabledRounds, lowEnergyRounds);
    }

    /** Records enemy energy facts noticed in a scanned turn */
    public static void observeEnemyEnergy(final double ourEnergy, final double enemyEnergy) {
        if (enemyEnergy < 1) {
            enemyLowEnergy = true;
        }
        // An exact zero marks a disabled enemy. It counts as ours only while we still have energy.
        if (enemyEnergy == 0) {
            enemyDisabled = true;
            if (ourEnergy > 0) {
                enemyKilledByUs = true;
            }
        }
    }

    /** Counts a tick of held fire */
    public static void countHeldFire() {
        ++heldFireTicks;
    }

    /** Counts a turn endgame policy chose to ram */
    public static void countRamAttempt() {
        ++ramsAttempted;
    }

    /** Counts a tick spent waiting */
    static void countWait() {
        ++waitTicks;
    }

    // A ram kill is counted once when a fire and an event signal fall within
    // one tick of each other

    /** Records tick of most recent fire by our gun */
    public static void recordFireTime(final long now) {
        lastFireTime = now;
        // A fire on the same tick as an event credits the ram kill, unless that event already did.
        if (now == lastEventTime && !firedThisTick) {
            ++ramKills;
            firedThisTick = true;
        }
    }

    /** Records the tick of an event signal */
    public static void recordEventTime(final long now) {
        lastEventTime = now;
        // An event credits it when our last fire was at most one tick earlier. The flag then stops
        // the matching fire from counting again.
        firedThisTick = now - lastFireTime <= 1;
        if (firedThisTick) {
            ++ramKills;
        }
    }

    /** Starts tracking a fired bullet */
    public static void trackBullet(final Bullet bullet) {
        if (bullet != null) {
            liveBullets.add(bullet);
        }
    }

    /** Records observed bullet hit or miss for a fallback-kill credit */
    public static void recordBulletHit(final Bullet bullet, final boolean isHit) {
        // Credited only when the bullet was still tracked, so a bullet reported twice or already
        // untracked counts at most once.
        if (removeTrackedBullet(bullet) && isHit) {
            ++fallbackKills;
        }
    }

    /** Stops tracking a bullet */
    public static void untrackBullet(final Bullet bullet) {
        removeTrackedBullet(bullet);
    }

    private static boolean removeTrackedBullet(final Bullet bullet) {
        // Removes only the first matching entry.
        for (int i = 0; i < liveBullets.size(); i++) {
            if (((Bullet) liveBullets.get(i)).equals(bullet)) {
                liveBullets.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Prints diagnostic dumps for end of battle */
    public static void logStats() {
        // Commits the current round first, so its flags are counted. Since this runs from the
        // round listener, each call also resets the round state.
        commitRound();
        Logger.getInstance().debug(String.format(Locale.ROOT,
                                   "Low-energy policy: low rounds %d, self-disabled %d, P %.2f",
                                   lowEnergyRounds, selfDisabledRounds, lowEnergyRate()));
        Logger.getInstance().debug(String.format(Locale.ROOT,
                                   "Endgame: disabled enemies %d, rams attempted %d, ram kills %d, held-fire ticks %d, waits %d, fallback kills %d",
                                   enemiesDisabled, ramsAttempted, ramKills, heldFireTicks, waitTicks, fallbackKills));
    }

    /** Records event counts of a round */
    static void commitRound() {
        if (enemyLowEnergy) {
            ++lowEnergyRounds;
        }
        if (enemyKilledByUs) {
            ++selfDisabledRounds;
        }
        if (enemyDisabled) {
            ++enemiesDisabled;
        }
        // Bullets of the ended round can no longer earn a fallback kill in the next one.
        liveBullets.clear();
        resetRoundState();
    }

    static {
        RoundListeners.addPermanentListener(e -> logStats());
    }
}
