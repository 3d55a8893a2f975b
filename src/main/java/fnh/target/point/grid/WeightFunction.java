/*
 * Weights a grid cell by its centre offset during a line integral.
 */
package fnh.target.point.grid;

public interface WeightFunction {

    double weight(double x, double y);
}
