package app.movement;

//the planner's accounting, reported by summary()
final class PlannerCounters {
	long ticks; //choose() calls
	long candidates; //candidates simulated, over all ticks
	/**
	 * Ticks whose winner differed from the current plan.
	 */
	long switches;
	long reversals; //switches away from a plan that still had segments left
	long expensiveTerms; //simulated path segments, over all candidates
	/**
	 * Calls to evaluateExpensive, which only happen when some term is exempt.
	 */
	long expensiveTicks;
	/**
	 * Candidates that had their exempt terms scored, over all such ticks.
	 */
	long expensiveCandidates;
	long capped; //ticks on which MAX_EXPENSIVE stopped the expensive terms
	long overBudget; //ticks on which the time budget stopped the expensive terms
	/**
	 * Longest single evaluateExpensive run, in nanoseconds. summary() shows it in microseconds.
	 */
	long worstNanos;
	/**
	 * Ticks on which choose() dropped candidates for lack of time.
	 */
	long skipTicks;
	long skipped; //candidates left unsimulated because the time budget ran out

	String summary(){
		return String.format(
				"expensive terms on %d ticks, %.1f candidates each (capped %d, over budget %d), worst %.0f \u00b5s; under skip pressure %d candidates left unsimulated on %d ticks",
				expensiveTicks,
				expensiveTicks == 0 ? 0.0 : (double)expensiveCandidates/expensiveTicks,
				capped,
				overBudget,
				worstNanos/1000.0,
				skipped,
				skipTicks);
	}
}
