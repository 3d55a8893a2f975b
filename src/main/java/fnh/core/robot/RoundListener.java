/*
 * RoundListeners calls endRound on each implementation, and a lambda can implement it.
 */
package fnh.core.robot;

// Callback run at the end of a round.
public interface RoundListener {

    void endRound(boolean isRoundEnd);

}
