package fnh.a.e.aim;

import app.geometry.AngleMath;
import app.movement.Battlefield;
import app.movement.RobotState;

import java.util.Arrays;

/** Normalised feature vectors describing a target's movement relative to a wave. */
public final class WaveFeatures {
  /** Seven features in roughly [0, 1] for the target state seen from the wave's source. */
  public static double[] features(final Candidate wave, final RobotState state,
      final RobotState previous, final long time, final Battlefield field) {
    final double fromX = wave.originX();
    final double fromY = wave.originY();
    final double gunAngle = AngleMath.directionAngle(fromX, fromY, state.x, state.y);
    final double lateralSpeed = AngleMath.scaledSinDifference(state.velocity, state.heading,
        gunAngle);
    final double advance = -state.velocity * Math.cos(state.heading - gunAngle);
    final double distance = Math.hypot(state.x - fromX, state.y - fromY);
    final double accel = Math.abs(state.velocity) - Math.abs(previous.velocity);
    final double[] features = new double[7];
    // 8 is the top robot speed, so this lies in [0, 1].
    features[0] = Math.abs(lateralSpeed) / 8.0;
    // Advance in [-8, 8] maps to [0, 1]. Zero advance gives 0.5.
    features[1] = (advance + 8.0) / 16.0;
    // Flight time in ticks, capped at 80. Example: 400 px at speed 14 is 28.6 ticks, giving 0.357.
    features[2] = Math.min(1.0, distance / wave.speed() / 80.0);
    features[3] = accel > 0 ? 1.0 : (accel < 0 ? 0.0 : 0.5);
    // Rises toward 1: time 20 gives 0.63.
    features[4] = 1.0 - Math.exp(-time / 20.0);
    // escapeRatio is capped at 1.5, so dividing by 1.5 keeps both features in [0, 1].
    features[5] = escapeRatio(fromX, fromY, gunAngle, distance, wave.direction(),
        wave.maxEscape, field) / 1.5;
    features[6] = escapeRatio(fromX, fromY, gunAngle, distance, -wave.direction(),
        wave.maxEscape, field) / 1.5;
    return features;
  }

  /**
   * How far the target can swing along its distance circle in the given direction before leaving
   * the field, as a fraction of the escape angle, capped at 1.5.
   */
  static double escapeRatio(final double fromX, final double fromY, final double gunAngle,
      final double distance, final int direction, final double bulletVelocity,
      final Battlefield field) {
    final double step = 0.02;
    final double limit = 1.5 * bulletVelocity;
    double angle = 0;
    // Steps 0.02 at a time until the next step would leave the field with an 18 px margin, or the
    // limit is reached.
    while (angle < limit
        && field.contains(fromX + distance * Math.sin(gunAngle + direction * (angle + step)),
            fromY + distance * Math.cos(gunAngle + direction * (angle + step)),
            18.0)) {
      angle += step;
    }
    return Math.min(1.5, angle / bulletVelocity);
  }

  /**
   * The wave's stored features extended to nine by |lateral velocity| and turn rate. Null for a
   * wave without stored features.
   */
  static double[] extendedFeatures(final Candidate wave) {
    if (wave.features == null) {
      return null;
    }
    // Padded with zeros to nine; slots 7 and 8 are then overwritten.
    final double[] features = Arrays.copyOf(wave.features, 9);
    features[7] = Math.abs(wave.lateralVelocity) / 8.0;
    // Turn rates of 10 degrees or more map to 1.
    features[8] = Math.min(1.0, Math.abs(wave.turnRate) / Math.toRadians(10.0));
    return features;
  }
}
