package fnh.a.e.aim;

import fnh.mega.diagnostics.Logger;
import app.movement.Battlefield;
import app.movement.Planner;
import app.movement.Path;
import fnh.a.tracking.BulletWave;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.util.Utils;

/**
 * Tracks our own bullets in flight and the parts of the enemy waves they shadow, and keeps
 * per-round and battle totals of predicted and shadowed danger.
 */
public final class HitTracker {
  /**
   * Static, so totals span the battle. The last* fields hold the totals at the previous reset.
   */
  private static double totalEnergy;
  private static double totalDanger;
  private static long wavesDone;
  private static long shadowedCount;
  private static double lastEnergy;
  private static double lastDanger;
  private static long lastWavesDone;
  private static long lastShadowed;
  private static int round;
  /**
   * Capacity 160 matches the tick cap below.
   */
  private final ShadowSegments escapeBuffer = new ShadowSegments(160);
  private final List<TrackedWave> waves = new ArrayList<>();

  /** Track new bullets, drop finished ones and rebuild the shadows of the waves in flight. */
  public void recordWaves(final List<Candidate> inFlight, final List<BulletWave> bulletWaves,
      final long now, final Battlefield field) {
    for (int i = 0; i < bulletWaves.size(); i++) {
      final BulletWave wave = bulletWaves.get(i);
      // Each bullet is added once, matched by Bullet.equals.
      if (findWave(wave.getBullet()) == null) {
        waves.add(
            new TrackedWave(wave.getBullet(), wave.getOrigin().getX(),
                wave.getOrigin().getY(), wave.getBullet().getHeadingRadians(), wave.speed(),
                wave.getFireTime()));
      }
    }
    // Drop tracked bullets that ended before the oldest wave in flight.
    long horizon = Long.MAX_VALUE;
    for (int i = 0; i < inFlight.size(); i++) {
      horizon = Math.min(horizon, inFlight.get(i).fireTime());
    }
    // Backwards, so remove(i) does not skip the next entry.
    for (int i = waves.size() - 1; i >= 0; i--) {
      if (waves.get(i).endTime < horizon) {
        waves.remove(i);
      }
    }
    for (int i = 0; i < inFlight.size(); i++) {
      final Candidate wave = inFlight.get(i);
      // Shadows and passes are rebuilt from all tracked bullets every update.
      wave.shadows.clear();
      wave.partialShadows.clear();
      for (int t = 0; t < waves.size(); t++) {
        final TrackedWave tracked = waves.get(t);
        final long overlapEnd = Math.min(tracked.endTime, now + Planner.HORIZON);
        // A bullet whose overlap ends by the wave's fire time cannot shadow it.
        if (overlapEnd <= wave.fireTime()) {
          continue;
        }
        // Example: fireTime 100, overlapEnd 130 gives 30 ticks, capped at 160.
        final int ticks = (int) Math.min(160L, overlapEnd - tracked.fireTime);
        if (ticks < 1) {
          continue;
        }
        escapeBuffer.addSegments(wave, tracked.x,
            tracked.y, tracked.heading, tracked.speed,
            tracked.fireTime, ticks, field);
        for (int n = 0; n < escapeBuffer.count(); n++) {
          wave.shadows.add(escapeBuffer.startAngle(n),
              escapeBuffer.endAngle(n));
        }
        for (int n = 0; n < escapeBuffer.crossCount(); n++) {
          wave.partialShadows.add(escapeBuffer.crossStart(n),
              escapeBuffer.crossEnd(n));
        }
      }
      // Merge only after all bullets are added. Passes then lose any part a shadow covers.
      wave.shadows.merge();
      wave.partialShadows.merge();
      wave.partialShadows.intersect(wave.shadows);
      // A NaN chosenAngle means no hit, so it is never counted as shadowed.
      wave.hitShadowed = !Double.isNaN(wave.chosenAngle)
          && wave.shadows.contains(Utils.normalRelativeAngle(wave.chosenAngle - wave.fireAngle));
    }
  }

  private TrackedWave findWave(final Bullet bullet) {
    for (int i = 0; i < waves.size(); i++) {
      if (waves.get(i).bullet.equals(bullet)) {
        return waves.get(i);
      }
    }
    return null;
  }

  /** Ends a tracked bullet at the given time. */
  public void recordBullet(final Bullet bullet, final long time) {
    final TrackedWave tracked = findWave(bullet);
    if (tracked != null) {
      // The new end shortens this bullet's overlap and lets recordWaves drop it sooner.
      tracked.endTime = time;
    }
  }

  /** Stores each wave's predicted and shadowed danger along the given trail. */
  public static void track(final List<Candidate> inFlight, final Path sample,
      final AngleRange scratch) {
    for (int w = 0; w < inFlight.size(); w++) {
      final Candidate wave = inFlight.get(w);
      Projector.project(wave, sample, scratch);
      final double posture = wave.scale();
      wave.predictedDanger = wave.binMass(scratch) * posture;
      wave.shadowedDanger = wave.shadowLoss(scratch) * posture;
    }
  }

  /** Adds a finished wave to the totals. */
  static void recordResult(final Candidate wave) {
    wavesDone++;
    totalDanger += wave.predictedDanger;
    // totalEnergy sums shadowed danger, which the log reports as removed by shadows.
    totalEnergy += wave.shadowedDanger;
    if (wave.shadowedDanger > 0) {
      shadowedCount++;
    }
  }

  /** Logs this round's totals and starts the next round's count. */
  public static void reset() {
    // Incremented first, so the first logged round is 1.
    round++;
    Logger.getInstance().debug(String.format(Locale.ROOT,
        "Shadows round %d: %d waves done, %d shadowed; predicted danger %.3f,"
            + " removed by shadows %.3f (energy, summed over the waves' last"
            + " chosen path; battle total %.3f of %.3f)",
        round, wavesDone - lastWavesDone, shadowedCount - lastShadowed,
        totalDanger - lastDanger, totalEnergy - lastEnergy, totalEnergy, totalDanger));
    // Snapshot the totals so the next round's figures are differences from here.
    lastWavesDone = wavesDone;
    lastShadowed = shadowedCount;
    lastDanger = totalDanger;
    lastEnergy = totalEnergy;
  }
}
