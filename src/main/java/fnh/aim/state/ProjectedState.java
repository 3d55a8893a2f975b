/*
 * Presents an array of values with one entry replaced, without copying it, plus x and y
 * coordinates that OccupancyGrid maps to a cell.
 */
package fnh.aim.state;

import targeting.tree.ValueSource;

public class ProjectedState implements ValueSource {
    private final double[] values;
    private final int index;
    private final double value;
    private final double x;
    private final double y;
    /**
     * cacheTag, cellX and cellY are written by OccupancyGrid; when the tag matches a grid's
     * signature, that grid reuses the cached cell indices instead of recomputing them.
     */
    public int cacheTag;
    public int cellX;
    public int cellY;

    public ProjectedState(double[] values, int index, double value, double x, double y) {
        this.values = values;
        this.index = index;
        this.value = value;
        this.x = x;
        this.y = y;
    }

    /**
     * Clones the backing array, so the override is applied without altering the shared values.
     */
    public double[] withOverriddenValue() {
        double[] result = values.clone();
        result[index] = value;
        return result;
    }

    @Override
    public double valueAt(int i) {
        return i == index ? value : values[i];
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
