/*
 * Checks how a turn time budget backs off after skipped turns and recovers over many clean turns.
 */
package fnh.core.robot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TurnBudgetTest {
    @Test
    void skippedTurnsBackTheWorkOffAndCleanTurnsRecover() {
        TurnBudget budget = new TurnBudget(2_000_000, 1_000_000);
        budget.beginTurn(0);
        // Before any skip, 1.9 ms of work still fits within the limit.
        assertTrue(budget.canRunSince(0, 1_900_000, 0));
        budget.skipTurn();
        budget.skipTurn(); // a second skip in the same turn: the limit backs off once only
        assertTrue(budget.isBackedOff());
        assertEquals(Math.exp(-0.1), budget.getWorkScale(), 1e-9);
        assertTrue(budget.canRunSince(0, 1_500_000, 0)); // 75% of 2 ms, not 56%
        // 1.6 ms is past the backed-off limit of 1.5 ms.
        assertFalse(budget.canRunSince(0, 1_600_000, 0));
        // 600 turns 3 ms apart with no skips bring the work scale back to 1 and lift the back-off.
        for (int turn = 1; turn <= 600; turn++) {
            budget.beginTurn(turn * 3_000_000L);
        }
        assertFalse(budget.isBackedOff());
        assertEquals(1.0, budget.getWorkScale(), 1e-9);
        assertTrue(budget.canRunSince(0, 1_900_000, 0));
    }
}
