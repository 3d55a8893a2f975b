/*
 * Holds one movement hypothesis: a fixed label and plan, plus mutable evaluation state (driver
 * segment, trail, distance, eligibility, per-scorer dangers, bucket and score) that the surfer,
 * ranker and statistics fill in and read.
 */
package app.movement;

/** A labelled movement plan considered by the surfer, with its evaluation results. */
public final class Candidate {
    final String label;
    final Plan plan;

    /**
     * Index of the driver segment in use; hasMoreSegments compares it with the plan's driver
     * count.
     */
    int segment;
    Path wave;
    /**
     * Compared between candidates in SurfStats to decide whether a gap counts as committed.
     */
    double distance;
    /**
     * Only eligible candidates can be picked as the safest one in SurfStats.
     */
    boolean eligible;

    /** Per-scorer danger values, in scorer order. */
    double[] dangers;

    /** Index into the ranker's label scales, or -1 when unscaled. */
    int bucket = -1;

    /** Sort key assigned by {@link CandidateRanker#rank}; higher keys sort first. */
    double score;

    /** New candidate starting at segment 0. */
    public Candidate(String label, Plan plan) {
        this(label, plan, 0);
    }

    /** New candidate starting at the given driver segment. */
    public Candidate(String label, Plan plan, int segment) {
        this.label = label;
        this.plan = plan;
        this.segment = segment;
    }

    /** Returns the trail of this candidate. */
    public Path getWave() { return wave; }

    /** Assigns the trail of this candidate. */
    public void setWave(Path wave) { this.wave = wave; }

    /** Whether the plan still has driver segments left. */
    public boolean hasMoreSegments() { return segment < plan.driverCount(); }

    /** Diagnostic description including the current segment index. */
    @Override
    public String toString() {
        return label + " " + plan + " segment " + segment;
    }
}
