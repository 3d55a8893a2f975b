/*
 * Decides for each round whether the bot stands still or surfs, and keeps battle-long statistics
 * that can switch it back to surfing for good. checkListed fixes once whether the opponent is a
 * target, and refreshState turns that into a state at the start of each round. During play,
 * recordStillBullet, markFireTime, recordHit and checkAbort update the counters and may drop to
 * surfing. recordStillRound then scores the finished round against a minimum win rate, and the
 * endRound listener logs the totals. All state is static, shared by every caller and kept across
 * rounds; only aborted, state and lastFireTime are reset per round.
 */
package predictability;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import app.shield.Stance;
import fnh.core.robot.RoundListeners;
import java.util.Locale;
import robocode.Rules;

/**
 * Shield strategy: against a listed opponent the bot stands still instead of surfing. The hits taken
 * and the still rounds won are tracked, and the strategy may be given up in favour of surfing once
 * the listed opponent proves too dangerous.
 */
public final class Shield {

    /**
     * Read once from Settings in the static block and fixed for the battle; the defaults are given
     * there.
     */
    static final boolean enabled;
    static final double leakRate;
    static final double slackAllowance;
    static final boolean leakCountsDamage;
    static final double slackDamage;
    static final boolean giveUpEnabled;
    static final boolean targetAll;
    /**
     * Together with minRounds, the fraction of counted still rounds that must be won; it is
     * checked only once at least minRounds rounds have been counted.
     */
    static final double minWinRate;
    static final int minRounds;

    /** Whether the opponent is a shield target; {@code null} until checked. */
    private static Boolean listed;

    /** Set once the shield has been given up; surfing from then on. */
    private static boolean givenUp;

    /**
     * These totals run over the whole battle and are never reset in this class; hits excludes the
     * hits skipped by the fire-time window.
     */
    private static int stillShots, hits;
    private static double stillPowerSum, stillDamage, hitDamage;
    private static int stillRounds, stillWins, roundNumber;
    /**
     * Starts as SURF, so the bot surfs until checkListed or refreshState sets STILL.
     */
    private static Stance state = Stance.SURF;

    /** Standing still was aborted during the current round. */
    private static boolean aborted;

    /** Latest time passed to {@link #markFireTime(long)} this round. */
    private static long lastFireTime = Long.MIN_VALUE;

    /** Hits that came within 60 ticks of {@link #lastFireTime} and were not counted. */
    private static int skippedHits;

    /** Still rounds that were not counted because of the damage they reported. */
    private static int skippedRoundHits;

    static {
        // Registered when the class is first initialised, so end-of-round logging only begins once
        // some member of Shield has been used.
        RoundListeners.addPermanentListener(it -> endRound());
        // Any value other than list or false throws here, which fails class initialisation, so
        // every later use of Shield fails as well.
        enabled = readShieldSetting();
        leakRate = ExperimentSwitches.getDouble("strategy.listLeak", .15D);
        slackAllowance = ExperimentSwitches.getDouble("strategy.listSlack", 4D);
        leakCountsDamage = ExperimentSwitches.getBoolean("strategy.listLeakDamage", false);
        slackDamage = ExperimentSwitches.getDouble("strategy.listSlackDamage", 40D);
        giveUpEnabled = ExperimentSwitches.getBoolean("strategy.listGiveUp", false);
        targetAll = ExperimentSwitches.getBoolean("strategy.listAll", false);
        minWinRate = ExperimentSwitches.getDouble("strategy.listWins", .4D);
        minRounds = ExperimentSwitches.getInt("strategy.listRounds", 3);
    }

    private static boolean readShieldSetting() {
        final String value = ExperimentSwitches.getString("strategy.shield", "list");
        if (value.equals("list")) return true;
        if (value.equals("false")) return false;
        throw new IllegalArgumentException("strategy.shield=" + value + " is not list or false");
    }

    /** Chooses the motion for a new round: still against a listed opponent unless given up. */
    public static Stance refreshState() {
        aborted = false;
        // Boolean.TRUE.equals copes with listed still being null (unchecked, or shield disabled),
        // which yields SURF; once given up, every later round surfs.
        state = Boolean.TRUE.equals(listed) && !givenUp
                ? Stance.STILL
                : Stance.SURF;
        return state;
    }

    /**
     * Counts our bullet fired while standing still.
     *
     * @param power our firepower
     */
    public static void recordStillBullet(final double power) {
        // Only bullets fired while standing still feed the allowance in exceedsLimit;
        // Rules.getBulletDamage(3) is 16, so a power 3 shot adds 16 to stillDamage.
        if (state != Stance.STILL) return;
        ++stillShots;
        stillPowerSum += power;
        stillDamage += Rules.getBulletDamage(power);
    }

    private static void giveUp(final String reason) {
        // With giving up disabled nothing changes, so the same check may call this again on every
        // later hit or round.
        if (!giveUpEnabled) return;
        givenUp = true;
        state = Stance.SURF;
        // The mean power guards against division by zero when no still shot was fired.
        if (Logger.enabled)
            Logger.getInstance().debug(String.format(Locale.ROOT,
                    "Predictability: shield given up (%s): %d still rounds, %d won, %d shots, %d hits (%d more after skipped turns), mean power %.2f",
                    reason, stillRounds, stillWins, stillShots, hits, skippedHits, stillShots == 0 ? 0d : stillPowerSum / stillShots));
    }

    /**
     * Checks once whether the opponent is a shield target.
     *
     * @param bot its name; {@code null} is ignored
     */
    public static void checkListed(final String bot) {
        // Only the first non-null name decides; while disabled, listed stays null, so refreshState
        // always surfs.
        if (!enabled || listed != null || bot == null) return;
        // targetAll short-circuits the lookup and marks any opponent as a target.
        listed = targetAll || ListedBots.isListed(bot);
        if (listed) {
            state = Stance.STILL;
            if (Logger.enabled) Logger.getInstance().debug("Predictability: " + bot + " is a shield target, standing still");
        }
    }

    /** Remembers the latest of the given times; hits shortly after it are not counted. */
    public static void markFireTime(final long time) {
        // Taking the maximum keeps an earlier time from moving the window back.
        lastFireTime = Math.max(lastFireTime, time);
    }

    /**
     * Counts a bullet of the opponent that hit us while standing still.
     *
     * @param time the time of the hit
     * @param power its firepower
     */
    public static void recordHit(final long time, final double power) {
        if (state != Stance.STILL) return;
        // The sentinel test is needed because time minus Long.MIN_VALUE overflows to a negative
        // value, which would pass the 60 check and skip every hit. The window is one-sided: with
        // lastFireTime 150, a hit at 100 (-50) or 210 (60) is skipped, while one at 211 is
        // counted.
        if (lastFireTime != Long.MIN_VALUE && time - lastFireTime <= 60) { ++skippedHits; return; }
        ++hits;
        hitDamage += Rules.getBulletDamage(power);
        // Example with the defaults in count mode: after 20 still shots the limit is 4 + 0.15 × 20
        // = 7, so the 8th counted hit gives up.
        if (exceedsLimit(leakCountsDamage, hits, stillShots, hitDamage, stillDamage)) giveUp("too many hits for a listed target");
    }

    /**
     * Decides whether the hits taken exceed the allowance.
     *
     * @param byDamage whether the damage is compared instead of the bullet count
     * @param chargedHits number of counted hits taken
     * @param leakingBullets number of our bullets fired while standing still
     * @param leakedDamage damage of the counted hits
     * @param mirroredDamage damage of our bullets fired while standing still
     * @return whether the limit is exceeded
     */
    static boolean exceedsLimit(final boolean byDamage, final int chargedHits, final int leakingBullets,
                                        final double leakedDamage, final double mirroredDamage) {
        // In damage mode with the defaults, ten power 3 shots mirror 160 damage, giving a limit of
        // 40 + 24 = 64; four 16-damage hits (64) pass and a fifth (80) exceeds. The comparison is
        // strict, so equality never exceeds.
        return byDamage
                ? leakedDamage > slackDamage + leakRate * mirroredDamage
                : chargedHits > slackAllowance + leakRate * leakingBullets;
    }

    /** Current motion. */
    public static Stance getState() {
        return state;
    }

    /**
     * Aborts standing still for the rest of the round when {@code predicted} is more than 25 below
     * {@code power}.
     *
     * @param predicted the first compared value
     * @param power the second compared value; NaN is ignored
     */
    public static void checkAbort(final double predicted, final double power) {
        if (Double.isNaN(power)) return;
        // Example: predicted 10 against power 40 differs by -30 and aborts. A NaN predicted makes
        // the comparison false and leaves the state alone, and aborted persists until
        // refreshState.
        if (state == Stance.STILL && predicted - power < -25) {
            aborted = true;
            state = Stance.SURF;
        }
    }

    /**
     * Counts a finished still round and gives up when too few of them were won.
     *
     * @param perfect whether the round counts as won
     * @param myDamage rounds above 0.03 are not counted
     */
    public static void recordStillRound(final boolean perfect, final double myDamage) {
        if (givenUp) return;
        // A round that started still but was aborted is still scored, and it can only count as a
        // loss.
        if (state != Stance.STILL && !aborted) return;
        // Rounds with myDamage above 0.03 are dropped entirely, neither raising stillRounds nor
        // counting against the win rate.
        if (myDamage > 0.03) {
            ++skippedRoundHits;
            return;
        }
        ++stillRounds;
        if (perfect && !aborted) ++stillWins;
        // The cast avoids integer division. With the defaults, 1 win in 3 rounds is 0.33 < 0.4 and
        // gives up, while 2 in 3 keeps standing still; no check happens before 3 counted rounds.
        if (stillRounds >= minRounds && stillWins / (double) stillRounds < minWinRate)
            giveUp("too few still rounds won against a listed target");
    }

    private static void endRound() {
        if (Logger.enabled)
            Logger.getInstance().debug(String.format(Locale.ROOT,
                    "Predictability: round %d %s; still %d rounds, %d won, %d not counted (skipped turns); hits %d counted, %d after skipped turns",
                    roundNumber, aborted ? "still (aborted)" : state.name().toLowerCase(Locale.ROOT),
                    stillRounds, stillWins, skippedRoundHits, hits, skippedHits));
        // roundNumber advances after logging, so the first round is logged as 0; state and aborted
        // are left for refreshState to reset.
        ++roundNumber;
        // Clearing to the sentinel makes recordHit count every hit again until the next
        // markFireTime.
        lastFireTime = Long.MIN_VALUE;
    }
}
