/*
 * Sorts each tick into a FireMode phase from energy and an optional wave, storing the latest phase
 * per instance and counting ticks per phase in a static table shared by all instances; a round
 * listener logs the counts after each round.
 */
package app.shield;

import fnh.mega.diagnostics.Logger;
import fnh.core.robot.RoundListeners;
import fnh.a.tracking.Wave;
import predictability.FireMode;
import java.util.Locale;

public final class PhaseTracker {

	static {
		RoundListeners.addPermanentListener(won -> logTallies());
	}
	private static final FireMode[] PHASES = FireMode.all();
	/**
	 * Indexed by ordinal and never reset, so counts grow across rounds.
	 */
	private static final long[] tallies = new long[PHASES.length];

	private FireMode phase = FireMode.FIGHT;

	public void recordTick(final double energy, final Wave forcingWave) {
		phase = choosePhase(energy, forcingWave != null,
				forcingWave != null ? forcingWave.getEnergy() : 0.);
		tallies[phase.ordinal()]++;
	}

	static FireMode choosePhase(final double energy, final boolean hasWave, final double waveMaxDistance) {
		if (hasWave && waveMaxDistance < 0.1 && energy >= 1.)
			return FireMode.RAM;
		if (!hasEnoughEnergy(energy))
			return FireMode.CANNOT_FIRE;
		return FireMode.FIGHT;
	}

	static boolean hasEnoughEnergy(final double energy) {
		// True from about 0.2 upward: energy 0.15 leaves 0.05, giving CANNOT_FIRE.
		return energy - 0.1 >= 0.099999999;
	}

	public FireMode getPhase() {
		return phase;
	}

	public boolean isArmed() {
		return phase != FireMode.CANNOT_FIRE;
	}

	public static void logTallies() {
		final StringBuilder line = new StringBuilder("Strategy: ticks");
		for (final FireMode p : PHASES)
			line.append(String.format(Locale.ROOT, " %s %d", p.name().toLowerCase(Locale.ROOT), tallies[p.ordinal()]));
		Logger.getInstance().debug(line.toString());
	}
}
