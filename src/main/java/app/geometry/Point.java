/*
 * An immutable 2D point or vector. Every arithmetic operation returns a new instance and leaves
 * the receiver unchanged.
 */
package app.geometry;

public final class Point {
    private final double x, y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Point p)) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0. hashCode
        // follows the same bit-level rules, so the two stay consistent.
        return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(x) + Double.hashCode(y);
    }

    public Point plus(Point o) {
        return new Point(this.x + o.x, this.y + o.y);
    }

    public Point minus(Point o) {
        return new Point(this.x - o.x, this.y - o.y);
    }

    public Point scale(double o) {
        return new Point(o * this.x, o * this.y);
    }

    public double distanceTo(Point o) {
        double dx = o.x - this.x, dy = o.y - this.y;
        return Math.sqrt(dx * dx + dy * dy);
    }

    @Override
    public String toString() {
        return "Point{" + "x=" + x + ", y=" + y + '}';
    }

    public Point negate() {
        return new Point(-x, -y);
    }

    /**
     * Turns the point about the origin by theta, going from the x axis toward the y axis. For
     * example, rotating (1, 0) by π/2 gives about (0, 1).
     */
    public Point rotate(double theta) {
        double ct = Math.cos(theta);
        double st = Math.sin(theta);
        return new Point(this.x * ct - this.y * st, this.x * st + this.y * ct);
    }
}
