package fnh.a.e.aim;

import app.geometry.AngleMath;

/**
 * Head-on aim, also crediting the bearing of the stored earlier position.
 */
public final class HeadOnAim extends AimPredictor {

    @Override
    double primaryAngle(Wave wave) {
        // This is the only angle used when not tolerant.
        return 0;
    }

    @Override
    void adjustDistribution(double[] weights, Wave wave) {
        double wx = Double.isNaN(wave.enemyXs[1]) ? wave.enemyX : wave.enemyXs[1];
        double wy = Double.isNaN(wave.enemyYs[1]) ? wave.enemyY : wave.enemyYs[1];
        double hit = wave.guessFactor(AngleMath.directionAngle(wave.originX(), wave.originY(), wx, wy));
        // A kernel at the stored earlier position (or the current one if unknown), half a kernel at zero,
        // and a small share of the total mass spread with preference for factors near zero.
        addKernel(weights, Math.max(-1.0, Math.min(1.0, hit)), lambda, 1.0);
        addKernel(weights, 0.0, lambda, 0.5);
        double mass = 0;
        for (double w : weights) {
            mass += w;
        }
        for (int i = 0; i < weights.length; i++) {
            // The added weight is mass / 15 at factor 0 but only about mass / 315 at factors of
            // ±1.
            weights[i] += 0.01 * mass / 3 / (0.05 + Math.abs(Bins.angle(i)));
        }
    }

    @Override
    public String toString() {
        return "headOn";
    }
}
