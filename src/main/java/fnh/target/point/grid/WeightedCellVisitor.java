/*
 * Accumulates, for each cell the antialiased line drawer plots, the cell's share of all visits
 * times its coverage, multiplied by the weight at the cell centre when one is given;
 * VisitGrid.integrateAlong creates one per call and reads getSum afterwards.
 */
package fnh.target.point.grid;

import app.geometry.AntiAliasedLineDrawer;

class WeightedCellVisitor extends AntiAliasedLineDrawer {

    private final WeightFunction weight;
    private double sum = 0;
    final VisitGrid grid;

    WeightedCellVisitor(VisitGrid grid, WeightFunction weight) {
        this.grid = grid;
        this.weight = weight;
    }

    @Override
    protected void plot(int x, int y, double coverage) {

        // Plots off the grid are ignored, so a line crossing the border sums only its inside part.
        if (x < 0 || x >= grid.gridSize || y < 0 || y >= grid.gridSize) {
            return;
        }

        int count = grid.counts.get(x * grid.gridSize + y);
        if (count == 0 || coverage == 0) {
            return;
        }

        double visitFraction = (double) count / grid.visitCount;
        double value = visitFraction * coverage;
        // A null weight leaves the value unweighted.
        if (weight != null) {
            value *= weight.weight((x + 0.5 - grid.halfGrid) * grid.cellSize, (y + 0.5 - grid.halfGrid) * grid.cellSize);
        }
        sum += value;
    }

    public double getSum() {
        return sum;
    }
}
