package app.mega;

/**
 * Per-turn nanosecond timestamps and durations for the main loop.
 */
final class TurnTimings {
    long startNanos;
    long gunStartNanos;
    long gunEndNanos;
    long debugStartNanos;
    long hitCheckNanos;
    long tailNanos;

    /**
     * tailNanos and debugStartNanos are not cleared, so the previous turn's tail time survives
     * until logTurn reads it.
     */
    void begin(long now) {
        this.gunEndNanos = now;
        this.gunStartNanos = now;
        this.startNanos = now;
        this.hitCheckNanos = 0;
    }
}
