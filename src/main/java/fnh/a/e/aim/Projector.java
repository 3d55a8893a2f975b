package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.geometry.AngleMath;
import app.movement.Candidate;
import app.movement.MovePlanner;
import app.movement.SafetyStrategy;
import app.movement.Trail;

import robocode.util.Utils;

/**
 * Safety term for the movement planner: the danger a candidate's trail runs through the enemy
 * waves in flight, weighted per wave and scaled by {@link #waveWeight}.
 */
public final class WaveDanger implements SafetyStrategy {
  static final double waveWeight = ExperimentSwitches.getDouble("move.waveWeight", 1.0);
  /**
   * One buffer serves every wave: fillPath clears it, so each range is read before the next fill.
   */
  private final AngleRange buffer = new AngleRange();
  /**
   * When set, the trail is read from its first point with each point one tick later; otherwise
   * the first point is skipped.
   */
  public static final boolean coverLag = ExperimentSwitches.getBoolean("move.coverLag", true);

  @Override
  public String name() {
    return "waves";
  }

  @Override
  public double score(final Candidate candidate, final MovePlanner planner) {
    double cost = 0;
    for (final Wave wave : planner.waves) {
      final AngleRange danger = fillPath(wave, candidate.getWave(), buffer);
      cost += wave.pathDanger(danger) * wave.weight();
    }
    // Waves in hitWaves are scored through their guess-factor profile instead of pathDanger.
    for (int i = 0; i < planner.hitWaves.size(); i++) {
      final Wave wave = planner.hitWaves.get(i);
      final AngleRange danger = fillPath(wave, candidate.getWave(), buffer);
      cost += waveDanger(wave, danger, candidate.getWave()) * wave.weight();
    }
    // Negated, so a trail through more danger scores lower.
    return -waveWeight * cost;
  }

  /**
   * Danger of the covered angle range, read from the wave's profile in guess factors relative to
   * the trail point matching the wave's time.
   */
  static double waveDanger(final Wave wave, final AngleRange danger, final Trail trail) {
    // An empty range costs nothing and leaves the trail unread.
    if (danger.isEmpty()) {
      return 0;
    }
    // Trail point one tick before the wave's time, clamped to the trail.
    final int index =
        Math.max(0, Math.min(trail.size() - 1, (int) (wave.fireTime() - 1 - trail.startTime())));
    final double offset =
        AngleMath.directionAngle(wave.sourceX(), wave.sourceY(), trail.x(index), trail.y(index));
    final double center = Utils.normalRelativeAngle(wave.directAngle - offset);
    final double lateral =
        AngleMath.lateralVelocity(trail.velocity(index), trail.heading(index), offset);
    // Without lateral motion the wave's own direction gives the sign.
    final int sign = lateral > 0 ? 1
        : lateral < 0 ? -1
            : wave.direction;
    final double low =
        AngleMath.toGuessFactor(danger.minOffset() + center, sign, wave.maxEscapeAngle);
    final double high =
        AngleMath.toGuessFactor(danger.maxOffset() + center, sign, wave.maxEscapeAngle);
    return wave.profile.danger(low, high);
  }

  /**
   * Collects into {@code buffer} the angles the trail covers on the wave, stopping at the first
   * point the range does not accept. See {@link #coverLag} for where the trail is read from.
   */
  public static AngleRange fillPath(final Wave wave, final Trail trail,
      final AngleRange buffer) {
    buffer.clear();
    if (coverLag) {
      // The condition does the work. Point i is stamped startTime + i + 1 (start 50: point 0 at
      // 51). The loop stops at the first point add rejects.
      for (int i = 0; i < trail.size()
          && buffer.add(wave, trail.x(i), trail.y(i), trail.startTime() + i + 1); i++) {
      }
      return buffer;
    }
    // Point 0 is skipped, and point i is stamped startTime + i.
    for (int i = 1; i < trail.size()
        && buffer.add(wave, trail.x(i), trail.y(i), trail.startTime() + i); i++) {
    }
    return buffer;
  }
}
