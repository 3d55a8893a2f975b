package fnh.a.e.aim;

/**
 * Circular prediction with the wave's turn rate, bounded by the walls when tolerant.
 */
public final class CircularAim extends AimPredictor {

    @Override
    double primaryAngle(Wave wave) {
        // Walls stop the path only in tolerant mode.
        return predictBounded(wave, wave.turnRate, tolerant);
    }

    @Override
    public String toString() {
        return "circular";
    }
}
