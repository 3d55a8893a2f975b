package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;
import app.geometry.AngleMath;
import app.movement.Contributor;
import app.movement.Path;
import app.movement.Surfer;

import java.util.List;

import robocode.util.Utils;

/**
 * Safety term for the movement planner: the danger a candidate's trail runs through the enemy
 * waves in flight, weighted per wave and scaled by {@link #waveWeight}.
 */
public final class Projector implements Contributor {
  static final double waveWeight = ExperimentSwitches.getDouble("move.waveWeight", 1.0);
  /**
   * One buffer serves every wave: project clears it, so each range is read before the next fill.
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
  public double value(final app.movement.Candidate candidate, final Surfer planner) {
    double cost = 0;
    for (final Candidate wave : (List<Candidate>) planner.waves) {
      final AngleRange danger = project(wave, candidate.getWave(), buffer);
      cost += wave.hitChance(danger) * wave.scale();
    }
    // Waves in pendingWaves are scored through their guess-factor profile instead of pathDanger.
    for (int i = 0; i < planner.pendingWaves.size(); i++) {
      final Candidate wave = (Candidate) planner.pendingWaves.get(i);
      final AngleRange danger = project(wave, candidate.getWave(), buffer);
      cost += waveDanger(wave, danger, candidate.getWave()) * wave.scale();
    }
    // Negated, so a trail through more danger scores lower.
    return -waveWeight * cost;
  }

  /**
   * Danger of the covered angle range, read from the wave's profile in guess factors relative to
   * the trail point matching the wave's time.
   */
  static double waveDanger(final Candidate wave, final AngleRange danger, final Path trail) {
    // An empty range costs nothing and leaves the trail unread.
    if (danger.isEmpty()) {
      return 0;
    }
    // Trail point one tick before the wave's time, clamped to the trail.
    final int index =
        Math.max(0, Math.min(trail.count() - 1, (int) (wave.fireTime() - 1 - trail.startTime())));
    final double offset =
        AngleMath.directionAngle(wave.originX(), wave.originY(), trail.xAt(index), trail.yAt(index));
    final double center = Utils.normalRelativeAngle(wave.fireAngle - offset);
    final double lateral =
        AngleMath.scaledSinDifference(trail.velocityAt(index), trail.headingAt(index), offset);
    // Without lateral motion the wave's own direction gives the sign.
    final int sign = lateral > 0 ? 1
        : lateral < 0 ? -1
            : wave.direction;
    final double low =
        AngleMath.scaledRatio(danger.getMin() + center, sign, wave.maxEscape);
    final double high =
        AngleMath.scaledRatio(danger.getMax() + center, sign, wave.maxEscape);
    return wave.bins.massBetween(low, high);
  }

  /**
   * Collects into {@code buffer} the angles the trail covers on the wave, stopping at the first
   * point the range does not accept. See {@link #coverLag} for where the trail is read from.
   */
  public static AngleRange project(final Candidate wave, final Path trail,
      final AngleRange buffer) {
    buffer.reset();
    if (coverLag) {
      // The condition does the work. Point i is stamped startTime + i + 1 (start 50: point 0 at
      // 51). The loop stops at the first point addTarget rejects.
      for (int i = 0; i < trail.count()
          && buffer.addTarget(wave, trail.xAt(i), trail.yAt(i), trail.startTime() + i + 1); i++) {
      }
      return buffer;
    }
    // Point 0 is skipped, and point i is stamped startTime + i.
    for (int i = 1; i < trail.count()
        && buffer.addTarget(wave, trail.xAt(i), trail.yAt(i), trail.startTime() + i); i++) {
    }
    return buffer;
  }
}
