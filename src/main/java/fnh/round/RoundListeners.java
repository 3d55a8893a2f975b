package fnh.round;

import fnh.mega.diagnostics.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Where round ends are announced to the layers that registered for them.
 */
public final class RoundListeners {
    private static final List listeners = new ArrayList<>();
    private static final List roundListeners = new ArrayList<>();

    /** Kept for every round end, for the life of the JVM. */
    public static synchronized void addListener(RoundListener listener) {
        listeners.add(listener);
    }

    /**
     * Notified at the next round end only, then forgotten.
     */
    public static synchronized void addRoundListener(RoundListener listener) {
        roundListeners.add(listener);
    }

    /**
     * Notifies the one-round listeners, then the kept ones, and forgets the one-round listeners. A
     * listener that throws is logged and the others still run.
     */
    public static synchronized void notifyRoundEnded(boolean completed) {
        Logger log = Logger.getInstance();
        // One-round listeners run before the kept ones, and both lists are walked under the class
        // lock.
        for (List registry : List.of(roundListeners, listeners)) {
            for (RoundListener listener : (List<RoundListener>) registry) {
                try {
                    listener.endRound(completed);
                } catch (RuntimeException ex) {
                    log.warning("Round end failed: " + ex);
                }
            }
        }
        // Cleared only after both lists ran, so a one-round listener hears a single round end.
        roundListeners.clear();
        log.debug("Round summary end");
    }
}
