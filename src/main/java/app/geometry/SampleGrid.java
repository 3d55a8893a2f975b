/*
 * Splits [−1, 1] into resolution equal cells: toIndex clamps a coordinate into a cell, and
 * toCoordinate returns a cell's center. For example, resolution 4 maps 0.1 to cell 2, whose center
 * is 0.25.
 */
package app.geometry;

public final class SampleGrid {
    public final int resolution;
    public final double cellSize;

    public SampleGrid(int res) {
        this.resolution = res;
        this.cellSize = 2.0 / res;
    }

    public int toIndex(double coord) {
        return Math.max(0, Math.min(resolution - 1, (int) ((coord + 1) / cellSize)));
    }

    public double toCoordinate(int index) {
        return -1 + (index + 0.5) * cellSize;
    }

    public double logScaled(double v) {
        return Math.log(v * resolution);
    }

    public static double gaussian(double deltaDist) {
        // Unnormalized; it equals 1 at distance 0.
        return Math.exp(-0.5 * deltaDist * deltaDist);
    }
}
