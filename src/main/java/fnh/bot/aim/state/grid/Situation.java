/*
 * The line integral over an OccupancyGrid that ShotIntegrator sums per tick (the OccupancyGrid
 * counterpart of VisitGrid.integrateAlong with WeightedCellVisitor). segmentWeight draws the
 * segment in cell coordinates and adds, for every cell it touches, the cell's share of the samples
 * times its line coverage times the kernel at the cell centre. One instance is reused, so one call
 * must finish before the next begins.
 */
package fnh.bot.aim.state.grid;

import app.geometry.AntiAliasedLineDrawer;
import fnh.aim.grid.BinaryFunction;
import fnh.aim.grid.OccupancyGrid;

public final class Situation extends AntiAliasedLineDrawer {

    private final BinaryFunction kernel;
    private OccupancyGrid grid;
    private double sum;

    public Situation(BinaryFunction kernel) {
        this.kernel = kernel;
    }

    public double segmentWeight(OccupancyGrid grid, double x1, double y1, double x2, double y2) {
        if (grid.getSampleCount() == 0) {
            return 0;
        }
        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        double length = Math.sqrt(dx * dx + dy * dy);
        // Returning here avoids dividing by max(dx, dy) = 0.
        if (length == 0) {
            return 0;
        }
        this.grid = grid;
        sum = 0;
        drawLine(toCellCoordinate(x1), toCellCoordinate(y1), toCellCoordinate(x2), toCellCoordinate(y2));
        // The factor length / max(dx, dy) is 1 for an axis-aligned line and about 1.414 for a
        // diagonal one.
        return sum * length / (grid.cellSize * Math.max(dx, dy));
    }

    private double toCellCoordinate(double value) {
        // Integers are cell centres: with cellSize 4 and gridSize 50, 0 gives 24.5.
        return value / grid.cellSize + grid.halfGridSize - 0.5;
    }

    @Override
    protected void plot(int x, int y, double coverage) {
        // Cells off the grid add nothing.
        if (x < 0 || x >= grid.gridSize || y < 0 || y >= grid.gridSize) {
            return;
        }
        int count = grid.visits.get(x * grid.gridSize + y);
        if (count == 0 || coverage == 0) {
            return;
        }
        sum += (double) count / grid.getSampleCount() * coverage
                * kernel.apply((x + 0.5 - grid.halfGridSize) * grid.cellSize,
                        (y + 0.5 - grid.halfGridSize) * grid.cellSize);
    }
}
