/*
 * Holds one sample point: a private copy of its coordinate vector, read per dimension through
 * ValueSource, plus an x/y offset. VisitGrid writes cachedX, cachedY and cacheTag so it can reuse
 * the cell indices it computed from that offset.
 */
package fnh.target.point;

import targeting.tree.ValueSource;

public class RelativePosition implements ValueSource {

    private final double[] coordinates;
    private final double deltaY;
    private final double deltaX;
    public int cacheTag;
    public int cachedX, cachedY;

    RelativePosition(double[] coordinates, double deltaX, double deltaY) {
        this.coordinates = coordinates.clone();
        this.deltaX = deltaX;
        this.deltaY = deltaY;
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    @Override
    public double valueAt(int dimension) {
        return coordinates[dimension];
    }

    public double getDeltaX() {
        return deltaX;
    }

    public double getDeltaY() {
        return deltaY;
    }
}
