/*
 * Counts projected samples in a square grid of gridSize by gridSize cells, each cellSize wide and
 * centred on the origin, and scores new states by the log of the fraction of samples in their 3x3
 * neighbourhood. addSample converts a ProjectedState's x and y to cell indices and caches them on
 * the state under this grid's signature. It then increments the cell count and updates the
 * bounding box of occupied cells and the peak count. logProbabilityOf, countNearby and the
 * Estimator methods read these counts; computeMoments returns the means and covariance of cell
 * centres, and paint and paintWeighted draw the counts as translucent squares under a rotation.
 */
package fnh.aim.grid;

import fnh.aim.state.ProjectedState;
import fnh.mega.diagnostics.ExperimentSwitches;
import app.geometry.IntCounter;
import targeting.tree.Estimator;

import java.awt.Color;
import java.awt.Graphics2D;

public class OccupancyGrid implements Estimator {
    /**
     * Floor applied to the probability before taking the log, read once from the tree.minProb
     * setting; it keeps an empty neighbourhood at log(0.0001), about -9.21, instead of negative
     * infinity.
     */
    static final double MIN_PROBABILITY = ExperimentSwitches.getDouble("tree.minProb", 0.0001);

    public final int cellSize;
    public final int gridSize;
    public final double halfGridSize;
    private final int cellCount;
    /**
     * Copied into each ProjectedState's cacheTag. Grids with the same cellSize and gridSize
     * produce the same value, so the cached cell indices stay valid across them.
     */
    private final int signature;
    /**
     * Counts are stored row-major by x: cell (x, y) lives at x * gridSize + y.
     */
    public final IntCounter visits;
    int sampleCount;
    /**
     * Highest single-cell count, which paint uses to scale brightness.
     */
    private int maxCount = 0;
    /**
     * Bounding box of cells with a nonzero count; in the empty state min is above max, so every
     * neighbourhood query falls outside it and returns 0.
     */
    int minX = Integer.MAX_VALUE;
    int maxX = -1;
    int minY = Integer.MAX_VALUE;
    int maxY = -1;

    public OccupancyGrid(int cellSize, int gridSize) {
        this.cellSize = cellSize;
        this.gridSize = gridSize;
        halfGridSize = gridSize / 2.0;
        cellCount = gridSize * gridSize;
        signature = (cellSize << 16) ^ gridSize ^ 0x40000000;
        visits = new IntCounter(cellCount);
    }

    private void expandBounds(int x, int y) {
        if (x < minX) minX = x;
        if (x > maxX) maxX = x;
        if (y < minY) minY = y;
        if (y > maxY) maxY = y;
    }

    public void addSample(ProjectedState state) {
        // Stops counting once sampleCount reaches Integer.MAX_VALUE, so later samples are dropped
        // instead of overflowing the total.
        if (sampleCount == Integer.MAX_VALUE) {
            return;
        }
        // Cell indices are recomputed only when the state was last tagged with a different
        // signature.
        if (state.cacheTag != signature) {
            updateCellCoordinates(state);
        }
        int x = state.cellX;
        int y = state.cellY;
        // Cells outside the grid reach flatIndex only for its exception, so nothing is counted for
        // them.
        if (x < 0 || x >= gridSize || y < 0 || y >= gridSize) {
            // Throws for a cell outside the grid
            flatIndex(x, y);
        }
        int count = visits.increment(x * gridSize + y);
        // The box and the peak only grow here; clear is the only method that resets them.
        if (count == 1) {
            expandBounds(x, y);
        }
        if (count > maxCount) {
            maxCount = count;
        }
        sampleCount++;
    }

    /**
     * Example: 18 samples around the state out of 100 gives log(18 / 900) = log(0.02), about
     * -3.91.
     */
    public double logProbabilityOf(ProjectedState state) {
        int count = countNearby(state);
        return pairWeight(count, sampleCount);
    }

    public int countNearby(ProjectedState state) {
        if (state.cacheTag != signature) {
            updateCellCoordinates(state);
        }
        return sampleCount == 0 ? 0 : neighborhoodCount(state.cellX, state.cellY);
    }

    public double pairWeight(int count, int sampleCount) {
        // Divides by 9 because the neighbourhood spans up to 3x3 cells, so when every sample lies
        // in it the result is log(1/9), about -2.20, the highest value this can return.
        return Math.log(Math.max(count / (9.0 * sampleCount), MIN_PROBABILITY));
    }

    private void updateCellCoordinates(ProjectedState state) {
        state.cellX = toCellIndex(state.getX());
        state.cellY = toCellIndex(state.getY());
        state.cacheTag = signature;
    }

    public void clear() {
        visits.clear();
        sampleCount = 0;
        maxCount = 0;
        minX = minY = Integer.MAX_VALUE;
        maxX = maxY = -1;
    }

    @Override
    public int count() {
        return sampleCount;
    }

    public double densityAt(double x, double y) {
        return normalizedCount(toCellIndex(x), toCellIndex(y));
    }

    private double normalizedCount(int x, int y) {
        return neighborhoodCount(x, y) / (9.0 * sampleCount);
    }

    /**
     * Returns 0 early when the cell is more than one cell away from the occupied box, because its
     * 3x3 window cannot touch any counted cell. At the grid edges the window is clamped and sums
     * fewer than nine cells, but callers still divide by 9.
     */
    private int neighborhoodCount(int x, int y) {
        if (x < minX - 1 || x > maxX + 1 || y < minY - 1 || y > maxY + 1) {
            return 0;
        }
        int x0 = x > 0 ? x - 1 : 0;
        int x1 = x + 1 < gridSize ? x + 1 : gridSize - 1;
        int y0 = y > 0 ? y - 1 : 0;
        int y1 = y + 1 < gridSize ? y + 1 : gridSize - 1;
        int sum = 0;
        for (int cx = x0; cx <= x1; cx++) {
            int row = cx * gridSize;
            for (int cy = y0; cy <= y1; cy++) {
                sum += visits.get(row + cy);
            }
        }
        return sum;
    }

    /**
     * result must hold at least five entries: mean x, mean y, variance of x, covariance of x and
     * y, and variance of y, in the units of the projected coordinates. When there are no samples,
     * it returns false and leaves result untouched.
     */
    public boolean computeMoments(double[] result) {
        if (sampleCount == 0) return false;

        double vx = 0, vy = 0;
        double sx2 = 0, sxy = 0, sy2 = 0;

        for (int x = 0; x < gridSize; x++) {
            // Cell centre relative to the grid centre; with gridSize 50 and cellSize 4, cell 25
            // sits at (25.5 - 25) * 4 = 2.
            double dx = ((x + 0.5) - halfGridSize) * cellSize;
            int row = x * gridSize;
            for (int y = 0; y < gridSize; y++) {
                int count = visits.get(row + y);
                if (count == 0) continue;
                double dy = ((y + 0.5) - halfGridSize) * cellSize;
                vx += count * dx;
                vy += count * dy;

                sx2 += count * dx * dx;
                sxy += count * dx * dy;
                sy2 += count * dy * dy;
            }
        }

        double vxn = vx / sampleCount;
        double vyn = vy / sampleCount;

        result[0] = vxn;
        result[1] = vyn;
        // Each variance is E[x²] minus the squared mean, floored at 0 because rounding can push it
        // slightly negative.
        result[2] = Math.max(0, sx2 / sampleCount - vxn * vxn);
        result[3] = sxy / sampleCount - vxn * vyn;
        result[4] = Math.max(0, sy2 / sampleCount - vyn * vyn);

        return true;
    }

    private double toGridPosition(double coordinate) {
        return coordinate / cellSize + halfGridSize - 0.5;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    /**
     * The coordinate checks are needed because the int cast truncates toward zero. With cellSize 4
     * and gridSize 50, x = -101 maps to (int)(-0.25) = 0, a valid index, even though it lies past
     * the left edge at -100.
     */
    public boolean isInside(double x, double y) {
        int xi = toCellIndex(x);
        int yi = toCellIndex(y);
        return x > -halfGridSize * cellSize && y > -halfGridSize * cellSize && xi >= 0 && xi < gridSize && yi >= 0 && yi < gridSize;
    }

    /**
     * Returns -1 for positions outside the grid instead of throwing.
     */
    public int indexOf(double x, double y) {
        return isInside(x, y) ? flatIndex(toCellIndex(x), toCellIndex(y)) : -1;
    }

    public int getCellCount() {
        return cellCount;
    }

    /**
     * Shifts by half the grid, so coordinate 0 lands in the middle cell. With cellSize 4 and
     * gridSize 50, x = -3 gives 24.25, truncated to 24, and x = 0 gives 25.
     */
    private int toCellIndex(double coordinate) {
        return (int) (coordinate / cellSize + halfGridSize);
    }

    private int flatIndex(int x, int y) {
        if (x < 0 || x >= gridSize || y < 0 || y >= gridSize) {
            throw new ArrayIndexOutOfBoundsException("Cell (" + x + ", " + y + ") outside " + gridSize + "x" + gridSize + " grid");
        }
        return x * gridSize + y;
    }

    /**
     * Falls back to paint when refWeights is null; otherwise refWeights needs cellCount entries.
     * Each cell's alpha is its reference weight plus refAlpha times its share of the samples. Its
     * bucket, from 0 to 3, is the reference share rounded to thirds: a weight of 0.3 in an alpha
     * of 0.4 gives round(2.25) = 2.
     */
    public void paintWeighted(Graphics2D graphics, int centerX, int centerY, double angle, final double[] refWeights, final double refAlpha) {
        if (refWeights == null) {
            paint(graphics, centerX, centerY, angle);
            return;
        }
        final double[] alphas = new double[cellCount];
        int[] bucket = new int[cellCount];
        double maxAlpha = 0;
        for (int i = 0; i < cellCount; i++) {
            double obs = sampleCount == 0 ? 0 : refAlpha * visits.get(i) / (double) sampleCount;
            double alpha = refWeights[i] + obs;
            alphas[i] = alpha;
            bucket[i] = alpha <= 0 ? 0 : (int) Math.min(3, Math.round(refWeights[i] / alpha * 3.0));
            maxAlpha = Math.max(maxAlpha, alpha);
        }
        // Nothing is drawn when every alpha is zero or negative, which also avoids dividing by a
        // zero maxAlpha below.
        if (maxAlpha <= 0) return;
        int[][] hist = new int[4][256];
        byte[] colours = new byte[cellCount];
        for (int i = 0; i < cellCount; i++) {
            int colour = (int) (255 * alphas[i] / maxAlpha);
            colours[i] = (byte) colour;
            hist[bucket[i]][colour]++;
        }
        // Each (bucket, colour) group costs 6 plus 17 per cell, charged from the brightest colour
        // down. thresh becomes the brightest colour at which the budget went negative, and that
        // colour and every dimmer one are skipped when drawing; colour 0 is never drawn.
        int budget = 30000;
        int thresh = 0;
        for (int colour = 255; colour > 0; colour--) {
            for (int b = 0; b < 4; b++) {
                if (hist[b][colour] == 0) continue;
                budget -= 6 + 17 * hist[b][colour];
                if (budget < 0) thresh = Math.max(thresh, colour);
            }
        }
        // Rotates by the negated angle about the centre; the rotation and translation are reversed
        // in the opposite order at the end, so the caller's transform is restored.
        angle = -angle;
        graphics.translate(centerX, centerY);
        graphics.rotate(angle);
        int halfG = gridSize / 2;
        for (int colour = 255; colour > thresh; colour--) {
            for (int b = 0; b < 4; b++) {
                if (hist[b][colour] == 0) continue;
                // Bucket 0 (mostly own samples) is white; higher buckets (more reference weight) shade toward magenta.
                int green = 255 - (int) Math.round(195.0 * b / 3);
                graphics.setColor(new Color(255, green, 255, colour));
                byte cByte = (byte) colour;
                for (int i = 0; i < cellCount; i++) {
                    if (colours[i] != cByte || bucket[i] != b) continue;
                    int x = i / gridSize;
                    int y = i % gridSize;
                    graphics.fillRect((x - halfG) * cellSize, (y - halfG) * cellSize, cellSize, cellSize);
                }
            }
        }
        graphics.rotate(-angle);
        graphics.translate(-centerX, -centerY);
    }

    public void paint(Graphics2D g2, int centerX, int centerY, double angle) {
        if (sampleCount == 0) {
            return;
        }
        int budget = 30000;
        int[] grey = new int[256];
        int halfG = gridSize / 2;
        byte[] colours = new byte[cellCount];
        for (int i = 0; i < cellCount; i++) {
            // Scales each count against the peak with integer division: with maxCount 8, a count
            // of 3 gives 765 / 8 = 95.
            int colour = 255 * visits.get(i) / maxCount;
            colours[i] = (byte) colour;
            grey[colour]++;
        }
        int thresh = 0;
        for (int colour = 255; colour > 0; colour--) {
            if (grey[colour] > 0) {
                budget -= 6 + 17 * grey[colour];
                if (budget < 0) {
                    thresh = colour;
                    break;
                }
            }
        }
        angle = -angle;
        g2.translate(centerX, centerY);
        g2.rotate(angle);
        for (int colour = 255; colour > thresh; colour--) {
            if (grey[colour] == 0) continue;
            g2.setColor(new Color(255, 255, 255, colour));
            byte cByte = (byte) colour;
            for (int i = 0; i < cellCount; i++) {
                if (colours[i] != cByte) continue;
                int x = i / gridSize;
                int y = i % gridSize;
                g2.fillRect((x - halfG) * cellSize, (y - halfG) * cellSize, cellSize, cellSize);
            }
        }
        g2.rotate(-angle);
        g2.translate(-centerX, -centerY);
    }

    /**
     * Returns the neighbourhood count, not a cell index; any argument that is not a ProjectedState
     * throws ClassCastException.
     */
    public int indexOf(Object object) {
        return countNearby((ProjectedState) object);
    }

    @Override
    public double predict(Object object) {
        return logProbabilityOf((ProjectedState) object);
    }

    @Override
    public void add(Object object) {
        addSample((ProjectedState) object);
    }
}
