/*
 * The size of the battlefield, shared by every geometric helper of one robot: the planner, the
 * physics, the generators, the predictors and the gun's drivers.
 */
package app.movement;

/** An immutable width and height, with a bounds test that keeps a margin from every wall. */
public final class Battlefield {

    private final double width;
    private final double height;

    private Battlefield(double width, double height) {
        this.width = width;
        this.height = height;
    }

    public static Battlefield create(double width, double height) {
        return new Battlefield(width, height);
    }

    public double getWidth() {
        return width;
    }

    public double getHeight() {
        return height;
    }

    /** True when (x, y) lies at least margin inside every wall. */
    public boolean contains(double x, double y, double margin) {
        return x >= margin && y >= margin && x <= width - margin && y <= height - margin;
    }
}
