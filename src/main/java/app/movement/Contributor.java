/*
 * Contract for the move planner's rating strategies: each has a short name, rates a candidate path
 * given the planner, and can opt out of the comparison through isExempt.
 */
package app.movement;

/**
 * Scores candidate paths: the lower the score, the safer the candidate.
 */
public interface SafetyStrategy {

	/** Short name of the strategy. */
	String name();

	/**
	 * Score for {@code candidate}; lower is safer.
	 *
	 * @param candidate a candidate path
	 * @param planner    the movement planner
	 * @return the score; lower is safer
	 */
	double score(Candidate candidate, MovePlanner planner);

	/**
	 * Whether the strategy stays out of the comparison of the candidates;
	 * {@code false} unless overridden.
	 */
	default boolean isExempt() {
		return false;
	}
}
