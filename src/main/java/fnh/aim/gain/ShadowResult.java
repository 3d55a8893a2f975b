package fnh.a.e.bulletgain;

/** Hit probabilities of the shadow aims for one sample. */
final class AimResult {
    double conditionedP;
    double nowP;
    double conditionedOther;
    /**
     * Set only after the OTHER aim has run.
     */
    boolean resolved;
}
