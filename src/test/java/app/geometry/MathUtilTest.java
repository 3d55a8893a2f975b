/*
 * Checks that MathUtil.bearing and MathUtil.unitVector agree on one angle convention, and
 * spot-checks sign at zero and clampInt on a long beyond int range.
 */
package app.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MathUtilTest {
    @Test
    void bearingAndUnitVectorShareRobocodesConvention() {
        Point from = new Point(100, 100);
        Point to = new Point(200, 100);
        double bearing = MathUtil.bearing(from, to);
        assertEquals(Math.PI / 2, bearing, 1e-9); // east is a quarter turn from north
        Point step = MathUtil.unitVector(bearing);
        assertEquals(1.0, step.getX(), 1e-9);
        assertEquals(0.0, step.getY(), 1e-9);
        // sign counts zero as positive, giving 1.
        assertEquals(1.0, MathUtil.sign(0.0));
        assertEquals(Integer.MAX_VALUE, MathUtil.clampInt(Long.MAX_VALUE, 0, Integer.MAX_VALUE));
    }
}
