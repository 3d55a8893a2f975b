/*
 * Keeps two static listener lists guarded by the class lock. endRound calls every per-round
 * listener, then every permanent one, then drops the per-round listeners so each fires only once.
 * Permanent listeners stay registered for every later call.
 */
package fnh.core.robot;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import fnh.mega.diagnostics.Logger;

// Listeners with round end hook - permanent ones survive the round end.
public final class RoundListeners {

    private static final List permanentListeners = new ArrayList<>();
    private static final List roundListeners = new ArrayList<>();

    public synchronized static void addPermanentListener(RoundListener roundListener) {
        permanentListeners.add(roundListener);
    }

    public synchronized static void addRoundListener(RoundListener roundListener) {
        roundListeners.add(roundListener);
    }

    public synchronized static void endRound(boolean isRoundEnd) {
        Logger log = Logger.getInstance();
        for (Iterator listenerIterator = List.of(roundListeners, permanentListeners).iterator(); listenerIterator.hasNext(); ) {
            for (RoundListener listener : (List<RoundListener>) listenerIterator.next()) {
                try {
                    listener.endRound(isRoundEnd);
                }
                // A failing listener is logged and the others still run
                catch (RuntimeException ex) {
                    // Only the exception's toString is logged, not its stack trace.
                    log.warning("Round end failed: " + ex);
                }
            }
        }
        // Only the per-round list is cleared; permanent listeners are never removed.
        roundListeners.clear();
        if (Logger.verbose) {
            log.debug("Round summary end");
        }
    }

}
