/*
 * Contract for the move planner's rating strategies: each has a short name, rates a candidate path
 * given the surfer, and can be scored apart as an expensive term through isExpensive.
 */
package app.movement;

/**
 * Scores candidate paths: the lower the score, the safer the candidate.
 */
public interface Contributor {

	/** Short name of the strategy. */
	String name();

	/**
	 * Score for {@code candidate}; lower is safer.
	 *
	 * @param candidate a candidate path
	 * @param surfer    the shared context of the simulations
	 * @return the score; lower is safer
	 */
	double value(Candidate candidate, Surfer surfer);

	/**
	 * Whether the strategy is expensive, so the planner scores it only for its best candidates;
	 * {@code false} unless overridden.
	 */
	default boolean isExpensive() {
		return false;
	}
}
