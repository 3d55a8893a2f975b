/*
 * Computes one numeric value from a tracker and two waves.
 */
package fnh.target.point.feature;

import fnh.targeting.Targeting;
import fnh.a.tracking.Wave;

public interface FeatureFunction {

    double of(Targeting tracker, Wave wave1, Wave wave2);
}
