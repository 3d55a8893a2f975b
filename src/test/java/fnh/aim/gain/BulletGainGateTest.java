package fnh.aim.gain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BulletGainGateTest {
    /** Plays one round: asks the gate, fires 10 shots with the given hits, books the balance. */
    private static boolean round(int hits, double dealt, double taken) {
        boolean on = BulletGainGate.isGateOn();
        for (int i = 0; i < 10; i++) {
            BulletGainGate.recordShot(on, i < hits);
        }
        BulletGainGate.recordRound(dealt, taken);
        return on;
    }

    @Test
    void warmUpAlternatesThenTheBetterHitRateWinsUnlessItsBalanceLagsByMoreThanTen() {
        // Warm-up: off, on, off, on, off, on. On hits 18/30, off 6/30: z is about 3.2.
        for (int r = 0; r < 6; r++) {
            boolean on = round(r % 2 == 1 ? 6 : 2, r % 2 == 1 ? 0 : 20, 5);
            assertEquals(r % 2 == 1, on);
        }
        // Mean balance on -5, off +15: more than 10 below, so the gate stays off.
        assertFalse(round(2, 0, 85));
        // That off round's balance of -85 drags the off mean to -10: on is now preferred.
        assertTrue(BulletGainGate.isGateOn());
    }
}
