package fnh.a.e.bulletgain;

import fnh.mega.diagnostics.Logger;
import aim.gun.HitChanceIntegrator;
import aim.gun.TreeFeatureBuilder;
import fnh.target.point.grid.VisitGrid;
import fnh.bot.gunstats.BulletPowerPhysics;
import app.movement.Candidate;
import app.movement.MoveState;
import app.movement.Trail;
import fnh.round.TurnBudget;
import fnh.bot.tracking.BotSnapshot;
import fnh.a.tracking.BulletWave;
import robocode.Bullet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Bullet gain accounting: scores the current state and each candidate path against the enemy bullets in
 * flight (hit probability per bullet times bullet value), and logs how those predictions compare with
 * the bullets' actual outcomes.
 *
 * <p>Every 7 ticks a wave is opened over the tracked bullets. Its units are scored as the turn budget
 * allows; units of a wave that is 7 or more ticks old are dropped. Once the wave's deadline arrives it is
 * re-scored from our actual state (hindsight), and it is also re-scored at each of {@link #TICK_OFFSETS}
 * ticks after it opened.
 */
public final class BulletGain {

  /** Tick offsets after a wave opens at which it is re-scored from our actual state. */
  static final int[] TICK_OFFSETS = {0, 3, 6, 10, 15, 20};

  private final Logger log = Logger.getInstance();
  /**
   * Holds units of at most one wave at a time, since fireWave only queues into an empty deque.
   */
  private final ArrayDeque pendingQueue = new ArrayDeque();   // Units waiting to be scored
  private final List activeWaves = new ArrayList();   // Opened waves awaiting hindsight
  /**
   * Bullet to its record; a record is removed once onBulletHit resolves its bullet.
   */
  private final Map bulletRecords = new HashMap();
  // Smoothed per-unit scoring cost in nanoseconds, checked against the turn budget.
  private double costEstimate = 300000.0;
  // Tree samples queried for the unit being scored, by factor index.
  private final VisitGrid[] factorCache = new VisitGrid[73];
  // Reusable state for checking whether a planned path is still followed.
  private final MoveState scratch = new MoveState();
  // Telemetry counters.
  private static long wavesFired;        // Waves opened
  private static long wavesFinished;     // Waves whose units have all been scored
  private static long unitsRun;          // Units scored
  private static long unitsDropped;      // Units dropped because their wave went stale
  private static long sampleCount;       // Sum of bullet count per fired wave (an early drop still counts it)
  private static double spreadSum;       // Sum over finished waves of (best - worst) candidate gain
  private static double nowSpreadSum;    // Sum over finished waves of |winner's conditioned - now|
  // Calibration over bullets whose planned path was followed
  private static long calibratedCount;
  private static double calibratedPredSum;   // Predicted hits under the conditioned estimate (sum of p)
  private static double calibratedNowSum;    // Predicted hits under the now estimate
  private static long calibratedHitCount;    // Actual hits
  private static double calibratedLogLoss;
  private static double calibratedNowLogLoss;
  private static long uncalibratedCount;
  private static long exchangeCount;         // Hindsight evaluations run
  private static long hindsightCount;
  private static double hindsightPredSum;        // Predicted hits under hindsight (sum of conditionedScore)
  private static double hindsightNowSum;         // Predicted hits under now condition (sum of nowScore)
  private static long hindsightHitCount;         // Actual hits on hindsight-scored bullets
  private static double hindsightLogLoss;
  private static double hindsightNowLogLoss;
  private static final long[] offsetUnits = new long[TICK_OFFSETS.length];
  private static final long[] offsetHits = new long[TICK_OFFSETS.length];   // Actual hits per offset
  private static final double[] offsetPredSum = new double[TICK_OFFSETS.length]; // offsetScores sum per k
  private static final double[] offsetNowPredSum = new double[TICK_OFFSETS.length]; // nowScores sum per k
  private static final double[] offsetLogLoss = new double[TICK_OFFSETS.length]; // Summed per-bullet log loss under offsetScores, per k
  private static final double[] offsetNowLogLoss = new double[TICK_OFFSETS.length]; // Now-anchor log loss at each k
  // Waves still awaiting evaluation at one of TICK_OFFSETS
  private final List allWaves = new ArrayList();
  // CPU telemetry for unit scoring.
  private static long totalNanos;
  private static long worstNanos;

  /** Runs the hindsight and offset evaluations due this tick and tracks whether planned paths are followed. */
  public void onTick(MoveState now, BotSnapshot self, TreeFeatureBuilder features) {
    for (Iterator it = activeWaves.iterator(); it.hasNext();) {
      final Wave w = (Wave) it.next();
      // A wave leaves this list on its first tick at or past its deadline.
      if (now.time < w.deadline) continue;
      it.remove();
      // Hindsight runs only when that tick is the deadline itself. A wave first seen later is
      // dropped without it.
      if (now.time <= w.deadline && self != null && features != null && features.isReady()) {
        final EvalUnit hindsight = new EvalUnit(w, w.halfWidth, null, features.features(self, w.target, w.targetHeading));
        hindsight.score = computeScore(hindsight, features);
        exchangeCount++;
        for (int b = 0; b < w.hits.size(); b++) {
          BulletRecord rec = (BulletRecord) bulletRecords.get(((TrackedBullet) w.hits.get(b)).bullet);
          // Only the wave that owns a record writes it, so a bullet shared with a later wave keeps
          // the first wave's scores.
          if (rec != null && rec.wave == w) rec.conditionedScore = hindsight.probabilities[b];
        }
      }
    }
    // Offset ticks already passed are skipped, not scored late, and each offset is scored at most
    // once. A wave leaves this list after its last offset, 20 ticks after opening.
    for (Iterator it = allWaves.iterator(); it.hasNext();) {
      final Wave w = (Wave) it.next();
      while (w.nextOffset < TICK_OFFSETS.length && w.fireTime + TICK_OFFSETS[w.nextOffset] < now.time) w.nextOffset++;
      if (w.nextOffset < TICK_OFFSETS.length && w.fireTime + TICK_OFFSETS[w.nextOffset] == now.time
          && self != null && features != null && features.isReady()) {
        final int slot = w.nextOffset++;
        final EvalUnit due = new EvalUnit(w, TICK_OFFSETS[slot], null, features.features(self, w.target, w.targetHeading));
        computeScore(due, features);
        for (int b = 0; b < w.hits.size(); b++) {
          BulletRecord rec = (BulletRecord) bulletRecords.get(((TrackedBullet) w.hits.get(b)).bullet);
          if (rec != null && rec.wave == w) rec.offsetScores[slot] = due.probabilities[b];
        }
      }
      if (w.nextOffset >= TICK_OFFSETS.length) it.remove();
    }
    // A record stops counting as path-followed on the first checked tick where our state differs
    // from the planned path, and it is never set back. Ticks after pathUntil, or outside the path
    // (bin < 0), are not checked.
    for (final Iterator it = bulletRecords.values().iterator(); it.hasNext();) {
      final BulletRecord r = (BulletRecord) it.next();
      if (r.pathSample != null && r.active && now.time <= r.pathUntil) {
        final int bin = r.pathSample.indexAt(now.time);
        if (bin >= 0 && !r.pathSample.stateAt(bin, scratch).sameAs(now)) r.active = false;
      }
    }
  }

  /** Every 7 ticks, when idle, opens a wave and queues one unit for the current state and one per candidate path. */
  public void fireWave(long now, Candidate selected, List candidates, List trackedWaves, BotSnapshot self,
                       BotSnapshot alternateTarget, TreeFeatureBuilder features, double scoreSpreadBonus,
                       double exchangeRate) {
    // Opens only on multiples of 7, and only after the previous wave's units have all been scored
    // or dropped.
    if ((now % 7) != 0 || !pendingQueue.isEmpty()) return;
    if (alternateTarget == null || self == null || features == null || !features.isReady() || selected == null) return;
    if (alternateTarget.getMaxDistance() <= 0 || trackedWaves.isEmpty()) return;
    final Wave wave = new Wave(now, alternateTarget, scoreSpreadBonus, exchangeRate);
    double flightWeighted = 0;

    for (final Iterator it = trackedWaves.iterator(); it.hasNext();) {
      final BulletWave source = (BulletWave) it.next();
      final TrackedBullet hit = TrackedBullet.forWave(source, now, alternateTarget);
      // Bullets that forWave cannot track are left out of the wave.
      if (hit == null) continue;
      wave.hits.add(hit);
      // Flight time in ticks, at least 1 per bullet.
      flightWeighted += Math.max(1.0, source.positionAt(now).distanceTo(alternateTarget.getOriginPosition()) / hit.speed);
    }
    if (wave.hits.isEmpty()) return;

    // Half the mean flight time in ticks, at least 1.
    final int halfWidth = (int) Math.max(1L, Math.round(flightWeighted / wave.hits.size() / 2.0));
    wavesFired++;
    sampleCount += wave.hits.size();
    final double alternateHeading = ((TrackedBullet) wave.hits.get(wave.hits.size() - 1)).width;
    wave.target = alternateTarget;
    wave.targetHeading = alternateHeading;
    wave.halfWidth = halfWidth;
    // The deadline falls halfWidth ticks after opening. For example, flight times 10 and 20 give a
    // mean of 15, a halfWidth of round(7.5) = 8 and a deadline of now + 8.
    wave.deadline = now + halfWidth;
    activeWaves.add(wave);
    allWaves.add(wave);

    for (final Iterator it = wave.hits.iterator(); it.hasNext();) {
      // putIfAbsent leaves a bullet already recorded by an earlier wave with that wave.
      bulletRecords.putIfAbsent(((TrackedBullet) it.next()).bullet, new BulletRecord(wave));
    }
    // Scored from the current state with no path; it is the +1 in pendingSamples.
    wave.winnerSample = new EvalUnit(wave, -1, null, features.features(self, alternateTarget, alternateHeading));
    pendingQueue.add(wave.winnerSample);

    for (final Iterator it = candidates.iterator(); it.hasNext();) {
      final Candidate candidate = (Candidate) it.next();
      // A candidate is skipped when it has no path or its path has no state at halfWidth. If the
      // selected one is skipped, nowSample stays null and finishWave stores no per-bullet scores.
      if (candidate.getWave() == null || halfWidth >= candidate.getWave().size()) continue;
      final Trail trail = new Trail(candidate.getWave().capacity());
      trail.copyFrom(candidate.getWave());
      final EvalUnit sample = new EvalUnit(wave, halfWidth, trail, features.features(BulletGainShadow.stateAt(self.getBotName(), trail, halfWidth), alternateTarget, alternateHeading));
      if (candidate == selected) wave.nowSample = sample;
      wave.samples.add(sample);
      pendingQueue.add(sample);
    }
    wave.pendingSamples = wave.samples.size() + 1;
  }

  /** Scores queued units while the turn budget allows and finishes a wave once all its units are scored. */
  public void processQueue(long now, long threatBudgetSafeAtNanos, TreeFeatureBuilder features) {
    while (!pendingQueue.isEmpty()) {
      final EvalUnit sample = (EvalUnit) pendingQueue.peek();
      // All units of a wave 7 or more ticks old are dropped together. That wave's pendingSamples
      // then never reaches 0, so it is never finished.
      if (now - sample.wave.fireTime >= 7) {
        final Wave expired = sample.wave;
        while (!pendingQueue.isEmpty() && ((EvalUnit) pendingQueue.peek()).wave == expired) {
          pendingQueue.poll();
          unitsDropped++;
        }
        continue;
      }
      // Stops once the estimated unit cost no longer fits; the remaining units wait for a later
      // call.
      if (!TurnBudget.instance().fitsBudgetFrom(threatBudgetSafeAtNanos, System.nanoTime(), costEstimate)) return;
      pendingQueue.poll();
      final long usedNanos = System.nanoTime();
      sample.score = computeScore(sample, features);
      final long spentNanos = System.nanoTime() - usedNanos;
      // Exponential smoothing with weight 0.2: an estimate of 300000 ns and a 100000 ns unit give
      // 260000 ns.
      costEstimate = 0.8 * costEstimate + 0.2 * spentNanos;
      unitsRun++;
      totalNanos += spentNanos;
      worstNanos = Math.max(worstNanos, spentNanos);
      if (--sample.wave.pendingSamples == 0) finishWave(sample.wave);
    }
  }

  private double computeScore(EvalUnit sample, TreeFeatureBuilder features) {
    final Wave wave = sample.wave;
    // Tree samples depend on the unit's state, so the cache is reset for each unit and shared only
    // among its bullets. tickIndex must stay within 0..72.
    Arrays.fill(factorCache, null);
    double score = 0.0;
    sample.probabilities = new double[wave.hits.size()];
    for (int i = 0; i < wave.hits.size(); i++) {
      final TrackedBullet item = (TrackedBullet) wave.hits.get(i);
      // Expected hits are capped at 1 so they can serve as a per-bullet probability.
      final double probability = Math.min(1.0, HitChanceIntegrator.expectedHits(item.origin, item.power,
          item.speed, item.minTick, item.maxTick, tick -> {
            final int factorIndex = item.tickIndex(tick, wave.originX);
            if (factorCache[factorIndex] == null)
              factorCache[factorIndex] = features.queryTreeSample(sample.state, factorIndex);
            return factorCache[factorIndex];
          }, t -> item.tickIndex(t, wave.originX), wave.originY, wave.cosHeading, wave.sinHeading, wave.speed,
          wave.rotation, null));
      sample.probabilities[i] = probability;
      score += probability * BulletPowerPhysics.bulletValue(item.width);
    }
    return score;
  }

  private void finishWave(Wave wave) {
    wavesFinished++;
    // best collects the minimum score and worst the maximum, so the spread added below is never
    // negative.
    double best = Double.POSITIVE_INFINITY;
    double worst = Double.NEGATIVE_INFINITY;
    for (final Iterator it = wave.samples.iterator(); it.hasNext();) {
      final EvalUnit sample = (EvalUnit) it.next();
      best = Math.min(best, sample.score);
      worst = Math.max(worst, sample.score);
    }
    // With no candidate units, best stays infinite, so no spread is added.
    if (!wave.samples.isEmpty()) spreadSum += worst - best;
    // Without the selected candidate's unit, records keep a NaN nowScore and onBulletHit ignores
    // those bullets.
    if (wave.nowSample != null) {
      nowSpreadSum += Math.abs(wave.nowSample.score - wave.winnerSample.score);
      for (int i = 0; i < wave.hits.size(); i++) {
        final BulletRecord r = (BulletRecord) bulletRecords.get(((TrackedBullet) wave.hits.get(i)).bullet);
        if (r != null && r.wave == wave) {
          // hindsightScore comes from the selected candidate's path, and nowScore from the
          // current-state unit.
          r.hindsightScore = wave.nowSample.probabilities[i];
          r.nowScore = wave.winnerSample.probabilities[i];
          r.pathSample = wave.nowSample.path;
          // Candidate units use offset halfWidth, so the path is checked up to the wave's
          // deadline.
          r.pathUntil = wave.fireTime + wave.nowSample.offset;
        }
      }
    }
    // Logs after every 50 finished waves.
    if (wavesFinished % 50 == 0) logStats();
  }

  /** Folds a resolved bullet's predictions into the calibration counters and forgets its record. */
  public void onBulletHit(Bullet b, boolean hit, boolean scored) {
    // The record is removed even when the bullet is not scored.
    final BulletRecord r = (BulletRecord) bulletRecords.remove(b);
    if (r == null || !scored) return;
    // nowScore stays NaN unless the owning wave finished with a selected-candidate unit; such
    // bullets add to no counter, offsets included.
    if (Double.isNaN(r.nowScore)) return;
    if (!Double.isNaN(r.conditionedScore)) {
      hindsightCount++;
      hindsightPredSum += r.conditionedScore; hindsightNowSum += r.nowScore;
      if (hit) hindsightHitCount++;
      hindsightLogLoss += logLoss(r.conditionedScore, hit);
      hindsightNowLogLoss += logLoss(r.nowScore, hit);
    }
    // Per-offset diagnostic, every offset that actually evaluated.
    for (int s = 0; s < TICK_OFFSETS.length; s++) {
      if (Double.isNaN(r.offsetScores[s])) continue;
      offsetUnits[s]++;
      if (hit) offsetHits[s]++;
      offsetPredSum[s] += r.offsetScores[s];
      offsetNowPredSum[s] += r.nowScore;
      offsetLogLoss[s] += logLoss(r.offsetScores[s], hit);
      offsetNowLogLoss[s] += logLoss(r.nowScore, hit);
    }
    if (Double.isNaN(r.hindsightScore)) return;
    // Calibration runs only for bullets that flew on the move they planned.
    if (!r.active) {
      uncalibratedCount++;
      return;
    }
    calibratedCount++;
    calibratedPredSum += r.hindsightScore; calibratedNowSum += r.nowScore;
    if (hit) calibratedHitCount++;
    calibratedLogLoss += logLoss(r.hindsightScore, hit);
    calibratedNowLogLoss += logLoss(r.nowScore, hit);
  }

  static final double FLOOR = 0.001;
  static final double CEILING = 0.999;

  /** Log loss of predicting probability p for the given outcome, with p clamped away from 0 and 1. */
  private static double logLoss(double p, boolean hit) {
    // Clamping bounds the loss: p = 0 on a hit counts as 0.001, giving -ln(0.001) ≈ 6.91.
    final double clamped = Math.max(FLOOR, Math.min(CEILING, p));
    return -Math.log(hit ? clamped : 1.0 - clamped);
  }

  /** Logs calibration, per-offset and CPU telemetry. */
  public void logStats() {
    // Nothing to report before the first wave; this also guards the bullets-per-sample division.
    if (wavesFired == 0) return;
    log.debug(String.format(
        "BulletGain in flight: %d samples (%d complete; %d units run, %d dropped over budget), "
            + "%.1f bullets per sample; gain spread across candidates %.4f, |winner conditioned - now| %.4f; "
            + "calibration over %d bullets: predicted conditioned %.1f / now %.1f hits, actual %d, "
            + "log loss conditioned %.4f vs now %.4f per bullet (%d dropped: path not followed); hindsight over %d bullets: predicted %.1f / now %.1f hits, actual %d, log loss hindsight %.4f vs now %.4f per bullet; "
            + "units %.0f \u00B5s mean, %.0f worst",
        wavesFired, wavesFinished, unitsRun, unitsDropped, (double) sampleCount / wavesFired,
        wavesFinished == 0 ? 0.0 : spreadSum / wavesFinished,
        wavesFinished == 0 ? 0.0 : nowSpreadSum / wavesFinished,
        calibratedCount,
        calibratedPredSum, calibratedNowSum, calibratedHitCount,
        calibratedCount == 0 ? 0.0 : calibratedLogLoss / calibratedCount,
        calibratedCount == 0 ? 0.0 : calibratedNowLogLoss / calibratedCount,
        uncalibratedCount,
        hindsightCount, hindsightPredSum, hindsightNowSum, hindsightHitCount,
        hindsightCount == 0 ? 0.0 : hindsightLogLoss / hindsightCount,
        hindsightCount == 0 ? 0.0 : hindsightNowLogLoss / hindsightCount,
        unitsRun == 0 ? 0.0 : (double) totalNanos / 1000.0 / unitsRun, (double) worstNanos / 1000.0));
    final StringBuilder offsets = new StringBuilder("BulletGain offsets (our actual state k ticks later vs now):");
    for (int s = 0; s < TICK_OFFSETS.length; s++) {
      final long n = offsetUnits[s];
      offsets.append(String.format(" k=%d n=%d hits %d pred %.1f/%.1f ll %.4f/%.4f;",
          TICK_OFFSETS[s], n, offsetHits[s], offsetPredSum[s], offsetNowPredSum[s],
          n == 0 ? 0.0 : offsetLogLoss[s] / n, n == 0 ? 0.0 : offsetNowLogLoss[s] / n));
    }
    log.debug(offsets.toString());
  }
}
