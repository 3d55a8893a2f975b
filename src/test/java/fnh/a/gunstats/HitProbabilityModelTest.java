// Rules of the exchange model the movement scores positions by: the race value of our best power
// falls with distance, rises with the walls hemming the enemy in and falls with the walls hemming
// us in, and is held per distance bin until the energies change.
package fnh.a.gunstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HitProbabilityModelTest {
    private final HitProbabilityModel model = new HitProbabilityModel(0.1);

    @Test
    void valueFallsWithDistanceAndFollowsTheWallTerms() {
        model.setEnergies(100, 100);
        assertTrue(model.hitProbability(80, 0, 0) > model.hitProbability(400, 0, 0));
        double open = model.hitProbability(200, 0, 0);
        assertTrue(model.hitProbability(200, 1, 0) > open);
        assertTrue(model.hitProbability(200, 0, 1) < open);
        // A weaker side close in still leads, far out it loses the race.
        model.setEnergies(20, 100);
        assertTrue(model.hitProbability(80, 0, 0) > 0);
        assertTrue(model.hitProbability(600, 0, 0) < 0);
    }

    @Test
    void valueIsHeldPerDistanceBinUntilTheEnergiesChange() {
        model.setEnergies(100, 100);
        double value = model.hitProbability(200, 0, 0);
        assertEquals(value, model.hitProbability(220, 0, 0)); // same 25-unit bin
        model.setEnergies(100, 30);
        assertNotEquals(value, model.hitProbability(200, 0, 0));
    }
}
