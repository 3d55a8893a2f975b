package recency.shadow;

import fnh.aim.grid.OccupancyGrid;

/**
 * Resolves a gun vector to the grid it belongs to.
 */
public interface GridSelector {

    /**
     * Maps the provided gun vector to its grid.
     *
     * @param gunVector the observation vector
     * @param maxAgeInTicks the wave age the grid is wanted for
     * @return the grid the vector resolves to
     */
    OccupancyGrid gridFor(double[] gunVector, int maxAgeInTicks);
}
