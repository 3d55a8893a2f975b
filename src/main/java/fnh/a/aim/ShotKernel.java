/*
 * Kernel that the Situation in ShotIntegrator is built with. It divides each offset by divisor and
 * bounds its length. It then turns the offset back into the field frame and returns RobotShadow's
 * overlap against one scaled step.
 */
package fnh.a.aim;

import fnh.aim.grid.BinaryFunction;

final class ShotKernel implements BinaryFunction {

    private final RobotShadow geo = new RobotShadow();
    private double discreteVelocityX;
    private double discreteVelocityY;
    private double scale;
    private double cos;
    private double sin;
    /**
     * Set by ShotIntegrator before each segment, so it must be assigned before apply runs.
     */
    int divisor;

    ShotKernel() {}

    void setup(double discreteVelocityX, double discreteVelocityY, double scale,
               double cos, double sin) {
        this.discreteVelocityX = discreteVelocityX;
        this.discreteVelocityY = discreteVelocityY;
        this.scale = scale;
        this.cos = cos;
        this.sin = sin;
        geo.configure(discreteVelocityX * scale, discreteVelocityY * scale);
    }

    @Override
    public double apply(double cx, double cy) {
        cx /= divisor;
        cy /= divisor;
        // Keep the scaled offset within a radius of 8
        if (cx * cx + cy * cy > 63.999999936) {
            double l = Math.hypot(cx, cy);
            if (l > 8.0) {
                cx *= 8.0 / l;
                cy *= 8.0 / l;
            }
        }
        // Inverse of the rotation given to setup, undoing the grid frame's turn.
        double gx = cx * cos + cy * sin;
        double gy = -cx * sin + cy * cos;
        return geo.overlapArea(scale * discreteVelocityX - gx, scale * discreteVelocityY - gy);
    }

}
