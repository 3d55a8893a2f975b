package fnh.aim.gain;

/** Which probability of a ShadowResult a shadow aim fills in. */
enum Kind {
    CONDITIONED,
    NOW,
    /**
     * OTHER also marks the result resolved.
     */
    OTHER
}
