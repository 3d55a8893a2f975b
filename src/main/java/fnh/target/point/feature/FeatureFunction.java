package fnh.target.point.feature;

import fnh.a.tracking.EnemyTracker;
import fnh.a.tracking.Wave;

/**
 * Computes one raw feature value from the tracker and two waves.
 */
public interface ValueFunction {

    double of(EnemyTracker tracker, Wave wave1, Wave wave2);
}
