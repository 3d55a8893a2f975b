package fnh.aim.grid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fnh.aim.state.ProjectedState;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class OccupancyGridTest {
    @Test
    void paintStopsAtTheFirstShadeThatOverrunsThePaintBudget() {
        OccupancyGrid grid = new OccupancyGrid(4, 50);
        // One cell visited 4 times (shade 255), 1800 twice (shade 127, which alone costs more than
        // the budget) and 100 once (shade 63).
        for (int cell = 0; cell <= 1900; cell++) {
            for (int i = cell == 0 ? 4 : cell <= 1800 ? 2 : 1; i > 0; i--) {
                grid.addSample(new ProjectedState(new double[1], 0, 0, (cell / 50 - 25) * 4, (cell % 50 - 25) * 4));
            }
        }
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_ARGB);
        grid.paint(image.createGraphics(), 100, 100, 0);
        int lit = 0;
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                if (image.getRGB(x, y) != 0) lit++;
            }
        }
        // only the brightest cell, 4 by 4 pixels
        assertEquals(16, lit);
    }
}
