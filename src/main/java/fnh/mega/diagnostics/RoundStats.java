/*
 * Tallies, over the whole battle, the rounds and ticks in which the enemy or our robot showed
 * exactly zero energy. The record methods are fed once per tick. When the class is first
 * initialised, it gives RoundListeners a callback that calls endRound, which folds the round's
 * flags into the round counts, clears them and logs the totals.
 */
package fnh.mega.diagnostics;

import fnh.core.robot.RoundListeners;

import java.util.Locale;

/**
 * Counts the rounds and ticks in which a robot was disabled, for the enemy and for us.
 * The counts accumulate over the whole battle and are reported by {@link #endRound()}.
 */
public final class RoundStats {

	private static int rounds;
	private static int enemyRounds;
	private static int ourRounds;
	private static long enemyTicks;
	private static long ourTicks;

	private static boolean enemyInRound;
	private static boolean ourInRound;
	private static int tickCount;

	static {
		RoundListeners.addPermanentListener(round -> endRound());
	}

	/** Records the enemy's energy for one tick. */
	public static void recordEnemy(final double energy) {
		// A round counts for the enemy once any one of its ticks reports exactly zero, and every
		// such tick adds to enemyTicks.
		if (energy == 0.0) {
			enemyInRound = true;
			enemyTicks++;
		}
	}

	/** Records our energy for one tick. */
	public static void recordOurs(final double energy) {
		// The first zero tick of a round is not counted
		if (energy == 0.0 && tickCount++ > 0) {
			ourInRound = true;
			ourTicks++;
		}
	}

	/** Closes the round and logs the totals over the whole battle so far. */
	public static void endRound() {
		rounds++;
		if (enemyInRound) {
			enemyRounds++;
		}
		if (ourInRound) {
			ourRounds++;
		}
		enemyInRound = false;
		ourInRound = false;
		tickCount = 0;

		Logger.getInstance().debug(String.format(Locale.ROOT,
				"Disabled: enemy in %d of %d rounds (%d ticks), us in %d of %d rounds (%d ticks)",
				enemyRounds, rounds, enemyTicks, ourRounds, rounds, ourTicks));
	}

}
