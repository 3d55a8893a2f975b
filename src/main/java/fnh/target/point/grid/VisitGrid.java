/*
 * Estimates how likely an offset is from a square histogram of past visits: add records a
 * RelativePosition's deltaX and deltaY in one cell, and predict returns the log of the count over
 * that cell's 3x3 neighbourhood divided by nine times the visits, floored at MIN_PROBABILITY. The
 * grid is centred on offset 0, so the cell holding offset 0 has index gridSize / 2. Cell indices
 * are cached on each position under a tag derived from cellSize and gridSize. The same counts also
 * serve line integrals, visit mean and covariance, and painting.
 */
package fnh.target.point.grid;

import app.geometry.IntCounter;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.target.point.RelativePosition;
import targeting.tree.Estimator;

import java.awt.Color;
import java.awt.Graphics2D;

public class VisitGrid implements Estimator {

    /**
     * Floor applied before the log in logDensity, so an empty neighbourhood gives about -9.21 with
     * the default value instead of negative infinity.
     */
    static final double MIN_PROBABILITY = ExperimentSwitches.getDouble("tree.minProb", 1e-4);

    final int cellSize, gridSize;
    final double halfGrid;
    /**
     * cellCount is gridSize squared; counts stores cells row by row at index x * gridSize + y.
     */
    private final int cellCount, tagBase;
    final IntCounter counts;
    int visitCount;
    /**
     * Largest single cell count; it only grows and paint uses it to scale brightness.
     */
    private int maxCount = 0;

    public VisitGrid(int cellSize, int gridSize) {
        this.cellSize = cellSize;
        this.gridSize = gridSize;
        // e.g. gridSize 41 gives 20.5, so toCell(0) = (int) 20.5 = 20, the centre cell.
        this.halfGrid = gridSize / 2.0;
        cellCount = gridSize * gridSize;
        // marks positions whose cached cell indices were computed for this grid layout
        tagBase = (cellSize << 16) ^ gridSize ^ 0x40000000;
        counts = new IntCounter(cellCount);
    }

    public void recordVisit(RelativePosition position) {
        // Stops counting at Integer.MAX_VALUE so visitCount cannot overflow; later visits are
        // dropped.
        if (visitCount == Integer.MAX_VALUE) {
            return;
        }

        // Recomputes indices only when the position's tag differs from this grid's.
        if (position.cacheTag != tagBase) {
            cacheIndices(position);
        }
        int x = position.cachedX;
        int y = position.cachedY;

        // An offset outside the grid throws ArrayIndexOutOfBoundsException naming the cell, before
        // any count or visitCount changes.
        if (x < 0 || x >= gridSize || y < 0 || y >= gridSize) {
            cellIndex(x, y); // solely for exception
        }

        int newCount = counts.increment(x * gridSize + y);
        if (newCount > maxCount) {
            maxCount = newCount;
        }
        ++visitCount;
    }

    public double logDensity(RelativePosition position) {
        if (position.cacheTag != tagBase) {
            cacheIndices(position);
        }

        // A position two or more cells outside the grid gets an empty window in
        // neighbourhoodDensity, a sum of 0, and so the floor.
        return Math.log(Math.max(neighbourhoodDensity(position.cachedX, position.cachedY), MIN_PROBABILITY));
    }

    private void cacheIndices(RelativePosition position) {
        position.cachedX = toCell(position.getDeltaX());
        position.cachedY = toCell(position.getDeltaY());
        position.cacheTag = tagBase;
    }

    @Override
    public int count() {
        return visitCount;
    }

    public double densityAt(double x, double y) {
        return neighbourhoodDensity(toCell(x), toCell(y));
    }

    /**
     * Divides by 9 even where the window is clipped at an edge, so border cells are averaged as if
     * the missing neighbours held zero; e.g. 3 visits in the centre and 6 around it out of 100
     * give 9 / 900 = 0.01.
     */
    private double neighbourhoodDensity(int x, int y) {
        int xMin = (x > 0) ? x - 1 : 0;
        int xMax = (x + 1 < gridSize) ? x + 1 : gridSize - 1;
        int yMin = (y > 0) ? y - 1 : 0;
        int yMax = (y + 1 < gridSize) ? y + 1 : gridSize - 1;

        int sum = 0;
        for (int i = xMin; i <= xMax; i++) {
            int rowStart = i * gridSize;
            for (int j = yMin; j <= yMax; j++) {
                sum += counts.get(rowStart + j);
            }
        }

        return sum / (9.0 * visitCount);
    }

    public double integrateAlong(double x1, double y1, double x2, double y2, WeightFunction weight) {
        if (visitCount == 0) {
            return 0;
        }

        double dx = Math.abs(x2 - x1);
        double dy = Math.abs(y2 - y1);
        double length = Math.sqrt(dx * dx + dy * dy);
        if (length == 0) {
            return 0;
        }

        WeightedCellVisitor visitor = new WeightedCellVisitor(this, weight);
        visitor.drawLine(toCellCoordinate(x1), toCellCoordinate(y1), toCellCoordinate(x2), toCellCoordinate(y2));
        // Scales the visitor's sum by length / (cellSize * max(dx, dy)): dx = dy = 30 with
        // cellSize 10 gives 42.43 / 300, about 0.141, while an axis-aligned line of 30 gives 30 /
        // 300 = 0.1.
        return (visitor.getSum() * length) / (cellSize * Math.max(dx, dy));
    }

    /**
     * Fills moments[0..4] with mean x, mean y, variance of x, covariance and variance of y,
     * treating each visit as sitting at its cell centre; the array needs at least five slots and
     * is left untouched when there are no visits.
     */
    public boolean computeMoments(double[] moments) {
        if (visitCount == 0) {
            return false;
        }

        double sumX = 0;
        double sumY = 0;
        double sumXX = 0;
        double sumXY = 0;
        double sumYY = 0;

        for (int i = 0; i < gridSize; i++) {
            // Centre of cell i in offset units: with halfGrid 20.5 and cellSize 10, cell 20 sits
            // at 0.
            double originX = (i + 0.5 - halfGrid) * cellSize;
            int rowStart = i * gridSize;

            for (int j = 0; j < gridSize; j++) {
                int count = counts.get(rowStart + j);
                if (count == 0) {
                    continue;
                }
                double originY = (j + 0.5 - halfGrid) * cellSize;
                sumX += count * originX;
                sumY += count * originY;
                sumXX += count * originX * originX;
                sumXY += count * originX * originY;
                sumYY += count * originY * originY;
            }
        }

        double meanX = sumX / visitCount;
        double meanY = sumY / visitCount;
        moments[0] = meanX;
        moments[1] = meanY;
        // Variances are clamped at 0 because the mean of squares minus the squared mean can come
        // out slightly negative from rounding.
        moments[2] = Math.max(0, (sumXX / visitCount) - (meanX * meanX));
        moments[3] = (sumXY / visitCount) - (meanX * meanY);
        moments[4] = Math.max(0, (sumYY / visitCount) - (meanY * meanY));
        return true;
    }

    /**
     * Maps a value to continuous cell units whose integers are cell centres, as the line drawer
     * expects: with halfGrid 20.5 and cellSize 10, value 0 becomes 20.0, the centre of cell 20.
     */
    private double toCellCoordinate(double value) {
        return (value / cellSize) + halfGrid - 0.5;
    }

    public int getVisits() {
        return visitCount;
    }

    public boolean isInside(double x, double y) {
        int xCell = toCell(x);
        int yCell = toCell(y);
        // The explicit lower bounds catch values just below the grid, which toCell would still put
        // in cell 0: with halfGrid 20.5 and cellSize 10, x = -210 gives (int) -0.5 = 0 yet fails x
        // > -205.
        return x > -halfGrid * cellSize && y > -halfGrid * cellSize
                && xCell >= 0 && xCell < gridSize
                && yCell >= 0 && yCell < gridSize;
    }

    /**
     * The cast truncates toward zero, so a slightly negative result maps to cell 0 rather than -1.
     */
    private int toCell(double value) {
        return (int) ((value / cellSize) + halfGrid);
    }

    private int cellIndex(int x, int y) {
        if (x < 0 || x >= gridSize || y < 0 || y >= gridSize) {
            throw new ArrayIndexOutOfBoundsException("Cell (" + x + ", " + y + ") outside " + gridSize + "x" + gridSize + " grid");
        }
        return x * gridSize + y;
    }

    /**
     * Draws each cell as a white square whose alpha is its count scaled to 0..255 against
     * maxCount, e.g. count 3 of a maximum 10 gives 76, after moving to (x, y) and rotating by
     * -angle.
     */
    public void paint(Graphics2D graphics, int x, int y, double angle) {
        if (visitCount == 0) {
            return;
        }

        int budget = 30000;
        int[] levelCounts = new int[256];
        int center = gridSize / 2;

        byte[] levels = new byte[cellCount];
        for (int index = 0; index < cellCount; index++) {
            int weight = 255 * counts.get(index) / maxCount;
            // Levels above 127 wrap to negative bytes; the drawing loop compares against the same
            // cast, so they still match.
            levels[index] = (byte) weight;
            levelCounts[weight]++;
        }

        // Stays 0 when the budget is never exceeded, so every nonzero level is drawn; cells at
        // level 0 are never drawn.
        int minimalWeight = 0;
        // Going from brightest to dimmest, each level costs 6 plus 17 per cell. The first level
        // that leaves the budget negative becomes the cutoff, and neither it nor any dimmer level
        // is drawn.
        for (int weight = 255; weight > 0; weight--) {
            if (levelCounts[weight] <= 0) {
                continue;
            }
            // e.g. 1000 cells at 255 cost 17006, leaving 12994; 800 cells at the next level cost
            // 13606 and make that level the cutoff.
            budget -= 6 + 17 * levelCounts[weight];
            if (budget < 0) {
                minimalWeight = weight;
                break;
            }
        }

        double rotation = -angle;
        graphics.translate(x, y);
        graphics.rotate(rotation);
        for (int weight = 255; weight > minimalWeight; weight--) {
            if (levelCounts[weight] == 0) {
                continue;
            }
            graphics.setColor(new Color(255, 255, 255, weight));
            byte targetWeight = (byte) weight;
            for (int index = 0; index < cellCount; index++) {
                if (levels[index] == targetWeight) {
                    int cellX = index / gridSize;
                    int cellY = index % gridSize;
                    // The cell with index gridSize / 2, which holds offset 0, gets its corner at
                    // the origin.
                    graphics.fillRect((cellX - center) * cellSize, (cellY - center) * cellSize, cellSize, cellSize);
                }
            }
        }
        // Undone in reverse order so the caller's transform is restored.
        graphics.rotate(-rotation);
        graphics.translate(-x, -y);
    }

    /**
     * Estimator entry points; both cast to RelativePosition, so any other type throws
     * ClassCastException.
     */
    @Override
    public double predict(Object point) {
        return logDensity((RelativePosition) point);
    }

    @Override
    public void add(Object point) {
        recordVisit((RelativePosition) point);
    }
}
