/*
 * Checks chooseMode: with the flag set, energy 1.0 gives RAM and 0.15 gives CANNOT_FIRE. Energy 50
 * gives FIGHT with or without the flag.
 */
package predictability;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class TickCounterTest {
    @Test
    void aDisabledTargetIsRammedEvenWhenWeCannotFire() {
        assertEquals(FireMode.RAM, TickCounter.chooseMode(1.0, true, 0.0));
        assertEquals(FireMode.CANNOT_FIRE, TickCounter.chooseMode(0.15, true, 0.0));
        assertEquals(FireMode.FIGHT, TickCounter.chooseMode(50, true, 50));
        assertEquals(FireMode.FIGHT, TickCounter.chooseMode(50, false, 0.0));
    }
}
