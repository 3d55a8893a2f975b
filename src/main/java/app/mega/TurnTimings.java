package targeting.mega;

/**
 * Per-turn nanosecond timestamps and durations for the main loop.
 */
final class TurnTimes {
    long startTime;
    long observeTime;
    long actionTime;
    long idleTime;
    long evaluationTime;
    long movementTime;

    /**
     * movementTime and idleTime are not cleared, so the previous turn's movement time survives
     * until finishTurn.
     */
    void reset(long now) {
        this.actionTime = now;
        this.observeTime = now;
        this.startTime = now;
        this.evaluationTime = 0;
    }
}
