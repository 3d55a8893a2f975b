/*
 * Collects a coordinate vector and both offsets, then builds a RelativePosition; build throws
 * IllegalStateException if any of the three is missing.
 */
package fnh.target.point;

public class RelativePositionBuilder {

    private double[] coordinate;
    /**
     * Boxed so that null marks an offset never set; a primitive would default to 0 and pass the
     * check in build.
     */
    private Double deltaX, deltaY;

    /**
     * Starts with a zero vector of the given length, so only the two offsets must be set before
     * build; passing null to setCoordinate makes build fail.
     */
    public RelativePositionBuilder(int dimensions) {
        coordinate = new double[dimensions];
    }

    public RelativePositionBuilder setCoordinate(double[] coordinate) {
        this.coordinate = coordinate;
        return this;
    }

    public RelativePositionBuilder setDeltaX(double deltaX) {
        this.deltaX = deltaX;
        return this;
    }

    public RelativePositionBuilder setDeltaY(double deltaY) {
        this.deltaY = deltaY;
        return this;
    }

    public RelativePosition build() {
        if (coordinate == null) {
            throw new IllegalStateException("Coordinate must be set");
        }
        if (deltaX == null) {
            throw new IllegalStateException("deltaX must be set");
        }
        if (deltaY == null) {
            throw new IllegalStateException("deltaY must be set");
        }
        return new RelativePosition(coordinate, deltaX, deltaY);
    }
}
