package fnh.round;

/**
 * A hook run when a round ends, for a layer that caches state it has to forget between rounds.
 */
public interface RoundListener {
    /**
     * completed is passed on unchanged from notifyRoundEnded's argument.
     */
    void endRound(boolean completed);
}
