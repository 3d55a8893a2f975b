/*
 * Predicts a circular path with the wave's turn rate from the live reading, stopped by the walls
 * in tolerant mode (ported from the other version's CircularAim).
 */
package fnh.a.e.aim;

/** The {@code circular} rival: the current turn rate kept from the current fire point. */
public final class Circular extends BasePredictor {
    @Override double offset(final Candidate candidate) {
        // Walls stop the path only in tolerant mode.
        return simulateAngle(candidate, candidate.turnRate, tolerant);
    }

    @Override public String toString() {
        return "circular";
    }
}
