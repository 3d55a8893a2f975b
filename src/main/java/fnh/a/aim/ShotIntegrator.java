/*
 * Sums a shot's weight along a straight bullet path. The path starts at the gun and heads along
 * the scan angle, and each tick's segment is moved into a frame rotated by cos and sin around
 * originLS. Each segment is then weighed against the grid the selector returns for that tick,
 * while speeds supplies the kernel's divisor. The kernel and sampler are static and reconfigured
 * on every call, so one call must finish before the next begins.
 */
package fnh.a.aim;

import fnh.aim.grid.OccupancyGrid;
import fnh.bot.aim.state.grid.Situation;
import app.geometry.MathUtil;
import app.geometry.Point;

import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

public final class ShotIntegrator {

    private static final ShotKernel kernel = new ShotKernel();

    private static final Situation sampler = new Situation(kernel);


    public static double integrate(Point gunLocation, double scanAngle, double scale,
                                  int first, int last, IntFunction selector,
                                  IntUnaryOperator speeds,
                                  Point originLS, double cos, double sin,
                                  double fieldWidth, double fieldHeight,
                                  int[] bearingHitSample) {
        // Field-frame step direction; the same vector rotated by cos and sin gives dvxRS and
        // dvyRS, the step in the grid frame.
        Point oldDiscreteVelocity = MathUtil.unitVector(scanAngle);
        double pdvx = oldDiscreteVelocity.getX();
        double pdvy = oldDiscreteVelocity.getY();
        double dvxRS = pdvx * cos - pdvy * sin;
        double dvyRS = pdvx * sin + pdvy * cos;
        double ocx = gunLocation.getX() - originLS.getX();
        double ocy = gunLocation.getY() - originLS.getY();
        double rcx = ocx * cos - ocy * sin;
        double rcy = ocx * sin + ocy * cos;
        ShotKernel k = kernel;
        Situation s = sampler;
        k.setup(pdvx, pdvy, scale, cos, sin);
        double p = 0;
        // Stays 0 when the first tick already lies within 3 of an edge or first exceeds last.
        // Otherwise it holds the last tick inside: gun y 100, step (0, 1), scale 20 and height 600
        // end at tick 24, since tick 25 reaches 600.
        int endLast = 0;
        for (int t = first; t <= last; t++) {
            double missileX = gunLocation.getX() + pdvx * scale * t;
            double missileY = gunLocation.getY() + pdvy * scale * t;
            // Stop once the shot leaves the field
            if (missileX <= 3.0 || missileY <= 3.0 ||
                    missileX >= fieldWidth - 3.0 ||
                    missileY >= fieldHeight - 3.0) {
                break;
            }
            endLast = t;
            k.divisor = speeds.applyAsInt(t);
            OccupancyGrid grid = (OccupancyGrid) selector.apply(t);
            p += s.segmentWeight(grid,
                    rcx + dvxRS * scale * (t - 1),
                    rcy + dvyRS * scale * (t - 1),
                    rcx + dvxRS * scale * t,
                    rcy + dvyRS * scale * t) / scale;
        }
        if (bearingHitSample != null) {
            bearingHitSample[0] = endLast;
        }
        return p;
    }
}
