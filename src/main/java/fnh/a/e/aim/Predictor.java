package fnh.a.e.aim;

// A listener for waves.

public interface WaveListener {
    // The bins this listener provides for a wave.
    Bins binsFor(Wave wave);

    // Called with a wave's result.
    void onWaveResult(Wave wave, double risk);

    // Called when a wave ends; does nothing by default.
    default void onWaveEnd(Wave wave, double bestRisk) {
    }

    // A description of this listener, or null if it has none.
    default String describe() {
        return null;
    }

    /**
     * Unlike the callbacks above, this has no default, so every listener must supply it.
     */
    int priority();
}
