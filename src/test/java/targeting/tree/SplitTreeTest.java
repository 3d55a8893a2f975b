package targeting.tree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fnh.aim.grid.OccupancyGrid;
import fnh.aim.state.ProjectedState;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SplitTreeTest {
    @Test
    void splitsWhereTheLabelsDifferAndRoutesEachSideToItsOwnLeaf() {
        TreeOptions options = new TreeOptions(20, 1000, 5, 1000, 0.01, 10, 1, 1, false, 0, false);
        SplitTree tree = new SplitTree(new String[]{"noise", "side"}, new double[][]{{0.5}, {0.5}},
                () -> new OccupancyGrid(10, 41), options, new Budget(1_000_000));
        // The label's x follows the "side" value alone; "noise" alternates independently.
        List<ProjectedState> samples = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            double side = (i / 2) % 2;
            samples.add(new ProjectedState(new double[]{i % 2, side}, 0, i % 2,
                    side == 0 ? -100 : 100, 0));
        }
        // The first batch trains the candidate splits, the second is scored against them.
        tree.addSamples(samples.subList(0, 100));
        tree.process();
        assertEquals(0, tree.getSplitCount());
        tree.addSamples(samples.subList(100, 200));
        tree.process();

        assertEquals(1, tree.getSplitCount());
        OccupancyGrid left = (OccupancyGrid) tree.estimateQuiet(new double[]{0, 0});
        OccupancyGrid right = (OccupancyGrid) tree.estimateQuiet(new double[]{0, 1});
        assertNotSame(left, right);
        assertTrue(left.densityAt(-100, 0) > 0);
        assertEquals(0, left.densityAt(100, 0));
        assertTrue(right.densityAt(100, 0) > 0);
        // The noise dimension was not split on: both of its values reach the same leaf.
        assertEquals(left, tree.estimateQuiet(new double[]{1, 0}));
    }
}
