package fnh.a.e.bulletgain;

/** Which probability of an AimResult a shadow aim fills in. */
enum AimTiming {
    CONDITIONED,
    NOW,
    /**
     * OTHER also marks the result resolved.
     */
    OTHER
}
