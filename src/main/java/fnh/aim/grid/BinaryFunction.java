/*
 * Declares a function that takes two doubles and returns one double.
 */
package fnh.aim.grid;

public interface BinaryFunction {
    double apply(double a, double b);
}
