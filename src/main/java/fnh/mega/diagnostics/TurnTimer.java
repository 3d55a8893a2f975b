/*
 * Accumulates the per-phase CPU time of each turn between reports. recordTurn stores one turn,
 * tracks the worst one and warns about up to twenty slow turns. reportAndReset logs the means and
 * the worst turn, then clears the totals, and describe gives a short status line. The values
 * passed in must follow the order of phaseNames.
 */
package fnh.mega.diagnostics;

import java.util.Arrays;
import java.util.Locale;

/**
 * Per-turn CPU time accounting, by phase of the turn.
 */
public final class TurnTimer {

	/** The phases of a turn. */
	public static final String[] phaseNames = {
			"gun", "drive", "shadow", "learn", "aim", "radar", "events",
	};

	/**
	 * Index of "events", the phase that is summed per phase but left out of the turn total.
	 */
	private static final int lastPhase = phaseNames.length - 1;

	private final Logger logger = Logger.getInstance();

	/** The previous turn's phase times, nanoseconds. */
	private final long[] phaseNanos = new long[phaseNames.length];

	private long worstTurnNanos;
	private long lastTurnNanos;
	private long worstTurn;
	private final long[] worstPhaseNanos = new long[phaseNames.length];

	/** Accumulated between the reports. */
	private final long[] totalPhaseNanos = new long[phaseNames.length];
	private long totalNanos;
	private long turnCount;
	private int slowTurnsLogged;
	private long slowTurns;

	/** Records the phase times of one turn, nanoseconds; turns over two milliseconds count as slow. */
	public void recordTurn(final long turn, final long... phaseNanos) {
		// Passing more values than there are phase names overruns the arrays; passing fewer leaves
		// the later phases at the previous turn's values.
		long total = 0;
		for (int i = 0; i < phaseNanos.length; i++) {
			this.phaseNanos[i] = phaseNanos[i];
			totalPhaseNanos[i] += phaseNanos[i];
			// The last phase is left out of the turn total
			if (i != lastPhase) {
				total += phaseNanos[i];
			}
		}
		turnCount++;
		totalNanos += total;
		lastTurnNanos = total;
		if (total > worstTurnNanos) {
			worstTurnNanos = total;
			worstTurn = turn;
			System.arraycopy(this.phaseNanos, 0, worstPhaseNanos, 0, this.phaseNanos.length);
		}
		// The 2,000,000 ns threshold is printed as 2 ms in reportAndReset and describe, so the
		// three must change together. Example: gun at 900 µs plus drive at 1200 µs totals 2.1 ms
		// and counts as slow, however long events took.
		if (total > 2_000_000) {
			slowTurns++;
			if (slowTurnsLogged++ < 20) {
				logger.warning("Slow turn " + turn + ": " + formatPhases(total, this.phaseNanos));
			}
		}
	}

	private static String formatPhases(final long total, final long[] phaseNanos) {
		final StringBuilder text = new StringBuilder(String.format("%.0f µs (", Double.valueOf(total / 1000.0)));
		for (int i = 0; i < phaseNames.length; i++) {
			if (i > 0) {
				text.append(", ");
			}
			text.append(phaseNames[i]).append(' ').append(String.format("%.0f", Double.valueOf(phaseNanos[i] / 1000.0)));
		}
		return text.append(')').toString();
	}

	/** Prints the means of the turn times collected so far, then starts over. */
	public void reportAndReset() {
		if (turnCount == 0) {
			return;
		}
		final long[] meanPhases = new long[phaseNames.length];
		for (int i = 0; i < meanPhases.length; i++) {
			// Integer division truncates each mean to whole nanoseconds.
			meanPhases[i] = totalPhaseNanos[i] / turnCount;
		}
		logger.debug(String.format("Turn time: mean %s, %d turns over %.1f ms; worst at %d: %s",
				formatPhases(totalNanos / turnCount, meanPhases), Long.valueOf(slowTurns), Double.valueOf(2),
				Long.valueOf(worstTurn), formatPhases(worstTurnNanos, worstPhaseNanos)));
		slowTurns = 0;
		turnCount = 0;
		totalNanos = 0;
		// worstTurn and worstPhaseNanos are kept, but with the worst time back at zero, the next
		// turn with any positive total replaces them.
		worstTurnNanos = 0;
		Arrays.fill(totalPhaseNanos, 0);
		slowTurnsLogged = 0;
	}

	/** A one-line status: the previous turn and the worst seen. */
	public String describe() {
		return String.format(Locale.ROOT, "turn %.2f ms · worst %.2f ms at t%d · %d over %.0f ms",
				Double.valueOf(lastTurnNanos / 1e6), Double.valueOf(worstTurnNanos / 1e6),
				Long.valueOf(worstTurn), Long.valueOf(slowTurns), Double.valueOf(2));
	}
}
