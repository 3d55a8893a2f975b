package app.shield;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import fnh.core.robot.RoundListeners;
import java.util.Locale;

public final class ShieldStrategy {

	// Root for every diagnostic line of the shield.
	private static final String tag = "Predictability";

	// listLeak is the share of shots a shield target is assumed to let through, listSlack a fixed
	// allowance for luck on small samples. The shield stands until
	//   hits > listSlack + listLeak * shots.
	// listWins is the lowest share of still rounds that must be won, judged once at least
	// listRounds still rounds have been played.
	static final double listLeak = ExperimentSwitches.getDouble("strategy.listLeak", 0.15);
	static final double listSlack = ExperimentSwitches.getDouble("strategy.listSlack", 4.0);
	static final double listWins = ExperimentSwitches.getDouble("strategy.listWins", 0.4);
	static final int listRounds = ExperimentSwitches.getInt("strategy.listRounds", 3);

	// "list" stands still against listed targets, "false" disables the shield.
	static final boolean shieldEnabled = isShieldEnabled();

	/**
	 * Tri-state: null means not yet looked up, and the lookup happens once. Later names are
	 * ignored once this is set, even if they differ.
	 */
	private static Boolean listedTarget = null; // null until the opponent's name is known
	private static boolean gaveUp = false;
	private static int shots = 0;
	private static int hits = 0;
	private static double powerSum = 0;
	private static int stillRounds = 0;
	private static int stillWins = 0;
	private static int roundCount = 0;
	private static Stance stance = Stance.SURF;
	private static boolean aborted = false;

	/**
	 * Any value other than "list" or "false" throws during class initialisation, so the class
	 * fails to load.
	 */
	private static boolean isShieldEnabled() {
		final String setting = ExperimentSwitches.getString("strategy.shield", "list");
		if (setting.equals("list"))
			return true;
		if (setting.equals("false"))
			return false;
		throw new IllegalArgumentException("strategy.shield=" + setting + " is not list or false");
	}

	public static Stance refreshStance() {
		aborted = false;
		// Runs at each round start. It clears a previous round's abort, so an abort only lasts one
		// round. A give-up lasts for the rest of the battle.
		stance = Boolean.TRUE.equals(listedTarget) && !gaveUp ? Stance.STILL : Stance.SURF;
		return stance;
	}

	public static void recordShot(final double power) {
		if (stance != Stance.STILL)
			return;
		shots++;
		powerSum += power;
	}

	private static void giveUpShield(final String reason) {
		gaveUp = true;
		stance = Stance.SURF;
		Logger.getInstance().debug(String.format(Locale.ROOT,
				tag + ": shield given up (%s): %d still rounds, %d won, %d shots, %d hits, mean power %.2f",
				reason, stillRounds, stillWins, shots, hits, shots == 0 ? 0. : powerSum / shots));
	}

	public static void checkListedTarget(final String opponent) {
		if (!shieldEnabled || listedTarget != null || opponent == null)
			return;
		listedTarget = KnownTargets.isListedTarget(opponent);
		if (listedTarget) {
			stance = Stance.STILL;
			Logger.getInstance().debug(tag + ": " + opponent + " is a shield target, standing still");
		}
	}

	public static void recordHit() {
		if (stance != Stance.STILL)
			return;
		hits++;
		// With the defaults, after 20 shots the limit is 4 + 0.15 * 20 = 7, so the eighth hit
		// gives up.
		if (hits > listSlack + listLeak * shots)
			giveUpShield("too many hits for a listed target");
	}

	public static Stance getStance() {
		return stance;
	}

	/**
	 * A NaN cost is ignored. An abort switches to SURF without setting gaveUp.
	 */
	public static void checkAbort(final double energyGain, final double pondCost) {
		if (Double.isNaN(pondCost))
			return;
		if (stance == Stance.STILL && energyGain - pondCost < -25.0) {
			aborted = true;
			stance = Stance.SURF;
		}
	}

	public static void recordRound(final boolean won) {
		// Aborted rounds end as SURF, so they count neither as still rounds nor as wins.
		if (stance != Stance.STILL || gaveUp)
			return;
		stillRounds++;
		if (won)
			stillWins++;
		// With the defaults, 1 win in 3 rounds is 0.33 < 0.4 and gives up, while 2 of 3 keeps the
		// shield.
		if (stillRounds >= listRounds && (double) stillWins / stillRounds < listWins)
			giveUpShield("too few still rounds won against a listed target");
	}

	public static void logRound() {
		Logger.getInstance().debug(String.format(Locale.ROOT,
				tag + ": round %d %s; still %d rounds, %d won",
				roundCount, aborted ? "still (aborted)" : stance.name().toLowerCase(Locale.ROOT), stillRounds, stillWins));
		// Rounds are numbered from 0 in the log.
		roundCount++;
	}

	static {
		RoundListeners.addPermanentListener(won -> logRound());
	}
}
