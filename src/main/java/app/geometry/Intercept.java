/*
 * Where a path from BoundsIntersector meets the inset field wall: the distance travelled along
 * the ray or arc, and the angle between path and wall (π/2 head-on).
 */
package app.geometry;

public final class Intercept {
    private final double distance, angle;

    public Intercept(double distance, double angle) {
        this.distance = distance;
        this.angle = angle;
    }

    public double getDistance() {
        return distance;
    }

    public double getAngle() {
        return angle;
    }
}
