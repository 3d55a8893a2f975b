package app.movement;

import java.util.List;

/**
 * A source of candidate move plans for the movement decision.
 */
public interface Generator {
    /**
     * Appends to out. The generator shown here adds to the list and never clears it.
     */
    void generate(MovePlanner b, List out);
}
