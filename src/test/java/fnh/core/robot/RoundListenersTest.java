/*
 * Checks the order and lifetime of round-end listeners: one permanent listener and two round
 * listeners, the first of which throws, are run by two endRound calls.
 */
package fnh.core.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RoundListenersTest {
    @Test
    void roundListenersRunOnceBeforeThePermanentOnesAndAFailureStopsNone() {
        List<String> calls = new ArrayList<>();
        RoundListeners.addPermanentListener(won -> calls.add("permanent " + won));
        // The throw must not keep the round listener after it from running.
        RoundListeners.addRoundListener(won -> { throw new IllegalStateException("fails"); });
        RoundListeners.addRoundListener(won -> calls.add("round " + won));
        RoundListeners.endRound(true);
        RoundListeners.endRound(false);
        assertEquals(List.of("round true", "permanent true", "permanent false"), calls);
    }
}
