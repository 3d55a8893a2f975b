/*
 * The modes TickCounter sorts each tick into: FIGHT as usual, RAM a disabled target, CANNOT_FIRE
 * when TickCounter.canFire says no.
 */
package predictability;

/** A tick's fire mode; the declaration order is the order of the tally log line. */
public enum FireMode {
    FIGHT, RAM, CANNOT_FIRE;

    public static FireMode[] all() {
        return values();
    }
}
