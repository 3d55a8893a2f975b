package aim.gun;

import app.geometry.Point;

/**
 * A fan of bullet angles from one origin, each with its expected-hit weight
 * and the distance its bullet travels, plus the index of the peak.
 */
public final class AimSolution {
    /** The point the angles are measured from. */
    public final Point origin;
    /** Bullet angles. */
    public final double[] angles;
    /** Expected-hit weight per angle. */
    public final double[] weights;
    /** Distance in px each angle's bullet travels. */
    public final double[] bulletOffsets;
    /** Index of the peak weight. */
    public final int peakIndex;

    /**
     * The arrays are kept as passed, not copied. They must share one length, and peakIndex must
     * index them.
     */
    public AimSolution(Point origin, double[] angles, double[] weights,
                       double[] bulletOffsets, int peakIndex) {
        this.origin = origin;
        this.angles = angles;
        this.weights = weights;
        this.bulletOffsets = bulletOffsets;
        this.peakIndex = peakIndex;
    }

    /** Weight at the peak angle. */
    public double peakMass() {
        return weights[peakIndex];
    }
}
