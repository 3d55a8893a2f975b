package fnh.a.e.aim;

// A predictor of where the enemy aims its waves.

public interface Predictor {
    // The distribution this predictor gives a wave.
    Distribution predict(Candidate wave);

    // Called with a wave's result.
    void update(Candidate wave, double risk);

    // Called when a wave ends; does nothing by default.
    default void resolve(Candidate wave, double bestRisk) {
    }

    // A description of this listener, or null if it has none.
    default String describe() {
        return null;
    }

    /**
     * Unlike the callbacks above, this has no default, so every listener must supply it.
     */
    int bulletCount();
}
