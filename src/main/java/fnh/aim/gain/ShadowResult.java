package fnh.aim.gain;

/** Hit probabilities of the shadow aims for one sample. */
final class ShadowResult {
    double conditioned;
    double now;
    double other;
    /**
     * Set only after the OTHER aim has run.
     */
    boolean hasOther;
}
