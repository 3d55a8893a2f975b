/*
 * Simulates overlong turns. When its properties file is present, each call to maybeSkip makes a
 * seeded random draw to decide whether to busy-wait past one or more whole turns, and counts the
 * episodes and skipped turns for logSummary. The single instance reads its settings once, on first
 * use. Without the file it stays disabled and every call returns at once.
 */
package fnh.mega.diagnostics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

/**
 * Diagnostic: randomly burns CPU time so that whole turns get skipped.
 * <p>
 * Enabled by <code>/fnh/mega/inject-skips.properties</code> on the classpath,
 * which is not read under a security manager.
 */
public final class SkipInjector {

	/** Whether the diagnostic is on for this battle. */
	private final boolean enabled;
	private final Random random;
	/** The first turns of the first round are skipped at the warmup rate. */
	private final int warmupTurns;
	private final double warmupRate;
	/** The other turns are skipped at this rate. */
	private final double rate;
	private final int maxSkip;
	/** The time of one turn, nanoseconds. */
	private final long turnNanos;

	private int turnsSeen;
	private long episodes;
	private long turnsSkipped;

	private static SkipInjector instance;

	public static SkipInjector getInstance() {
		if (instance == null) {
			instance = new SkipInjector();
		}
		return instance;
	}

	private SkipInjector() {
		final Properties settings = new Properties();
		boolean on = false;
		if (!ExperimentSwitches.hasSecurityManager()) {
			try (InputStream in = SkipInjector.class.getResourceAsStream("/fnh/mega/inject-skips.properties")) {
				if (in != null) {
					settings.load(in);
					on = true;
				}
			} catch (IOException | SecurityException e) {
				on = false;
			}
		}
		this.enabled = on;
		// All settings are parsed even when the diagnostic is disabled, from the file or from the
		// defaults. A malformed value throws NumberFormatException out of getInstance. The fixed
		// seed makes the sequence of skips repeat from battle to battle.
		this.random = new Random(Long.parseLong(settings.getProperty("seed", "1")));
		this.warmupTurns = Integer.parseInt(settings.getProperty("warmupTurns", "300"));
		this.warmupRate = Double.parseDouble(settings.getProperty("warmupRate", "0.2"));
		this.rate = Double.parseDouble(settings.getProperty("rate", "0.01"));
		this.maxSkip = Integer.parseInt(settings.getProperty("maxSkip", "4"));
		// budgetMicros is given in microseconds, so the default 3200 becomes 3,200,000
		// nanoseconds.
		this.turnNanos = Long.parseLong(settings.getProperty("budgetMicros", "3200")) * 1_000;
		if (enabled) {
			Logger.getInstance().warning(String.format(Locale.ROOT,
					"Skip injection ON: warmup %d turns at %.2f, then %.3f, 1..%d turns at once",
					warmupTurns, Double.valueOf(warmupRate), Double.valueOf(rate), maxSkip));
		}
	}

	/**
	 * Called at the start of every turn.
	 *
	 * @param round the round number; the warmup applies to round zero only
	 * @param start the {@link System#nanoTime()} at which the turn started
	 */
	public void maybeSkip(final int round, final long start) {
		if (!enabled) {
			return;
		}
		// turnsSeen advances only in round zero, so the warmup rate covers just the first
		// warmupTurns calls of that round.
		final boolean warmup = round == 0 && turnsSeen++ < warmupTurns;
		if (random.nextDouble() >= (warmup ? warmupRate : rate)) {
			return;
		}
		// maxSkip must be positive, since nextInt rejects a zero bound; with the default 4, the
		// count runs from 1 to 4.
		final int count = 1 + random.nextInt(maxSkip);
		episodes++;
		turnsSkipped += count;
		// Burn up to the middle of the turn after the skipped ones
		final long deadline = start + count * turnNanos + turnNanos / 2;
		long burn = 0;
		while (System.nanoTime() < deadline) {
			burn++;
		}
		// Uses the loop's result so that the loop is kept
		if (burn == Long.MIN_VALUE) {
			Logger.getInstance().debug("unreachable");
		}
	}

	/** Prints the summary of the injections. */
	public void logSummary() {
		if (!enabled) {
			return;
		}
		Logger.getInstance().debug(String.format(Locale.ROOT,
				"Skip injection: %d episodes, %d turns", Long.valueOf(episodes), Long.valueOf(turnsSkipped)));
	}

}
