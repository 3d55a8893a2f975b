/*
 * Accepts or rejects a point by its coordinates.
 */
package app.movement;

interface PointPredicate {
	boolean test(final double x, final double y);
}
