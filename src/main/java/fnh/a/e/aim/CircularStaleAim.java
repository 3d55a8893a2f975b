/*
 * Predicts a wall-bounded circular path at the wave's turn rate, starting from the earlier stored
 * enemy state.
 */
package fnh.a.e.aim;

/**
 * Circular prediction from the stored earlier state.
 */
public final class CircularStaleAim extends AimPredictor {

    @Override
    double primaryAngle(Wave wave) {
        return candidateAngles(wave)[0];
    }

    @Override
    double[] candidateAngles(Wave wave) {
        // Falls back to the current state when no earlier state is stored, so there is always
        // exactly one angle.
        return predictBins(wave, wave.turnRate, 1);
    }

    @Override
    public String toString() {
        return "circularStale";
    }
}
