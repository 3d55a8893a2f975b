/*
 * Sorts each tick into a FireMode from the gun heat and the surf target's bullet power, and adds
 * it to a per-mode tally that is logged after every round. The tally array is static, so all
 * instances share it and this code never clears it, while current is kept per instance.
 */
package predictability;

import fnh.mega.diagnostics.Logger;
import fnh.core.robot.RoundListeners;
import fnh.a.tracking.Wave;
import java.util.Locale;

/**
 * Counts how many ticks are spent in each fire mode and logs the totals at the end of each round.
 */
public final class TickCounter {

    private static final FireMode[] modes = FireMode.all();
    private static final long[] ticks = new long[modes.length];

    private FireMode current = FireMode.FIGHT;

    static {
        RoundListeners.addPermanentListener(it -> logTicks());
    }

    /**
     * Counts a tick.
     *
     * @param gunHeat the value the mode is chosen by
     * @param wave our surf target, or {@code null}
     */
    public void tick(final double gunHeat, final Wave wave) {
        current = chooseMode(gunHeat, wave != null, wave != null ? wave.getEnergy() : 0);
        ++ticks[current.ordinal()];
    }

    static FireMode chooseMode(final double gunHeat, final boolean targetExists, final double enemyFire) {
        // RAM needs a target whose bullet power is under 0.1 and a gunHeat of at least 1. This
        // check runs first, so it wins over CANNOT_FIRE.
        if (targetExists && enemyFire < .1 && gunHeat >= 1) return FireMode.RAM;
        if (!canFire(gunHeat)) return FireMode.CANNOT_FIRE;
        return FireMode.FIGHT;
    }

    private static final double minBulletPower = .1;
    private static final double epsilon = 0.099999999;

    /**
     * @param gunHeat the value checked
     * @return whether it exceeds the lowest bullet power by about that much again
     */
    static boolean canFire(final double gunHeat) {
        // Example: gunHeat 0.3 gives 0.2 ≥ 0.099999999, which is true; 0.15 gives 0.05, which is
        // false. The epsilon sits just below 0.1, so 0.2 passes despite floating-point rounding.
        return gunHeat - minBulletPower >= epsilon;
    }

    /** @return current mode */
    public FireMode getMode() {
        return current;
    }

    /** @return whether the current mode is not {@link FireMode#CANNOT_FIRE} */
    public boolean isArmed() {
        return current != FireMode.CANNOT_FIRE;
    }

    public static void logTicks() {
        final StringBuilder sb = new StringBuilder("Strategy: ticks");
        for (final FireMode i : modes)
            sb.append(String.format(Locale.ROOT, " %s %d", i.name().toLowerCase(Locale.ROOT), ticks[i.ordinal()]));
        if (Logger.enabled)
            Logger.getInstance().debug(sb.toString());
    }
}
