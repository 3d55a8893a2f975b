/*
 * Predicts a wall-bounded straight path from the earlier stored enemy state, with a turn rate of
 * zero.
 */
package fnh.a.e.aim;

/**
 * Linear prediction from the stored earlier state.
 */
public final class LinearStaleAim extends AimPredictor {

    @Override
    double primaryAngle(Wave wave) {
        // The candidate list always holds exactly one angle here, so its first entry is the whole
        // prediction.
        return candidateAngles(wave)[0];
    }

    @Override
    double[] candidateAngles(Wave wave) {
        return predictBins(wave, 0, 1);
    }

    @Override
    public String toString() {
        return "linearStale";
    }
}
