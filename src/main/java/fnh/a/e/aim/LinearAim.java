package fnh.a.e.aim;

/**
 * Linear prediction from the current state, ignoring walls.
 */
public final class LinearAim extends AimPredictor {

    @Override
    double primaryAngle(Wave wave) {
        // No turn, and walls are ignored.
        return predictUnbounded(wave, 0);
    }

    @Override
    public String toString() {
        return "linear";
    }
}
