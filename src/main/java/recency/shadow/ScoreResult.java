package recency.shadow;

/**
 * Only SCORED advances the scorer's shot count; the others bump their own counters.
 */
public enum ScoreResult {
    /** Scored: every configuration's log-likelihood advanced. */
    SCORED,
    /** No offset was recorded for the shot at its age; nothing is scored. */
    NO_LABEL,
    /** The shot's grid holds no visits; nothing is scored. */
    NO_DATA
}
