package fnh.a.aim;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.geometry.Point;
import fnh.aim.grid.OccupancyGrid;
import fnh.aim.state.ProjectedState;

import org.junit.jupiter.api.Test;

class ShotIntegratorTest {
    /** A grid whose samples all say the enemy ends up at (x, y) from its origin. */
    private static OccupancyGrid gridAt(double x, double y) {
        OccupancyGrid grid = new OccupancyGrid(4, 50);
        for (int i = 0; i < 10; i++) {
            grid.addSample(new ProjectedState(new double[1], 0, 0, x, y));
        }
        return grid;
    }

    /** Our bullet from (400, 100) heading north at 14 px/tick; the enemy's origin is (400, 300). */
    private static double hitsOver(OccupancyGrid grid, double fieldHeight, int[] reached) {
        return ShotIntegrator.integrate(new Point(400, 100), 0, 14, 1, 40, tick -> grid,
                tick -> tick, new Point(400, 300), 1, 0, 800, fieldHeight, reached);
    }

    @Test
    void onlyAnEnemyPositionOnTheBulletsLineScoresAndTheFieldEdgeEndsTheLine() {
        int[] reached = new int[1];
        assertTrue(hitsOver(gridAt(0, 40), 600, reached) > 0);
        // The bullet reaches y 597 at tick 35.5: tick 35 is the last inside the 3 px margin.
        assertEquals(35, reached[0]);
        assertEquals(0, hitsOver(gridAt(60, 40), 600, reached));
        // A field whose top wall stops the bullet before it gets there.
        assertEquals(0, hitsOver(gridAt(0, 40), 300, reached));
        assertEquals(14, reached[0]);
    }
}
