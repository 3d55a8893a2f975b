package app.movement;

import java.util.List;

/** Strategy interface for surfer candidates: each implementation appends its hypotheses
 * into the shared {@link Surfer} list. */
public interface CandidateGenerator {
    /** Appends strategy candidates to {@code out}. */
    void generate(Surfer surfer, List out);
}
