package fnh.a.e.aim;

/**
 * Linear prediction stopped at the battlefield bounds.
 */
public final class LinearWallsAim extends AimPredictor {

    @Override
    double primaryAngle(Wave wave) {
        // Stops at the walls whatever the tolerant switch.
        return predictBounded(wave, 0, true);
    }

    @Override
    public String toString() {
        return "linearWalls";
    }
}
