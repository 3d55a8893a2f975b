/*
 * Accumulates battle-wide, static statistics on the real shots: the attack value, and, when an
 * enemy trail is known, how the fired heading would score against the current candidates compared
 * with nine alternative headings. Each candidate is projected along the trail, then each heading
 * is simulated against it and scored weighted by the candidate's weight. recordShot also times
 * itself, and logReport prints means per shot.
 */
package fnh.a.e.aim;

import app.geometry.Angles;
import app.movement.Battlefield;
import app.movement.Path;
import fnh.a.gunstats.BulletMath;
import fnh.a.gunstats.ExchangeRates;
import fnh.mega.diagnostics.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.Rules;

/**
 * Diagnostic: on every real shot, scores the fired heading and a fan of alternative headings
 * against the current candidates, and logs the chosen value against the best of the fan.
 * Changes no shot.
 */
public final class ShadowValueEstimator {
    private static long shotCount;
    private static long wavesMet;
    private static double chosenSum, bestFanSum, attackSum;
    private static long cpuNanos, maxCpuNanos; // cost of recordShot itself

    /* Reused per-shot scratch. */
    private final ShadowSegments waveScorer = new ShadowSegments();
    private final AngleRange fanSampler = new AngleRange();
    private final double[] fanScores = new double[10];

    /**
     * Scores the fan for one fired shot and returns the CPU nanos spent.
     */
    public long recordShot(List<Candidate> candidates, Path enemyTrail, Battlefield battlefield,
            Bullet ourBullet, double enemyX, double enemyY, double maxEscape) {
        long entryNanos = System.nanoTime();
        double power = ourBullet.getPower();
        shotCount ++;
        // Added for every shot, even without a trail, so the attack mean covers all shots while
        // the fan sums only grow on shots that had a trail.
        double marginal = ExchangeRates.calibratedRate(Math.min(1, maxEscape)) * (BulletMath.bulletDamage(power) + BulletMath.bulletHitBonus(power));
        attackSum += marginal;
        if (enemyTrail != null) {
            double bulletSpeed = Rules.getBulletSpeed(power);
            double trueBearing = Angles.angleOf(ourBullet.getX(), ourBullet.getY(), enemyX, enemyY);
            double sliverRad = Angles.chordAngle(bulletSpeed);
            Arrays.fill(fanScores, 0.0);
            for (int ci = 0; ci < candidates.size(); ci ++) {
                Candidate cand = candidates.get(ci);
                // A candidate that passes the trail's first point leaves no steps to simulate and
                // is skipped.
                int firstPass = lastPassingIndex(cand, enemyTrail);
                if (firstPass == 0)
                    continue;
                Projector.project(cand, enemyTrail, fanSampler);
                double weight = cand.weight();
                /* Fan slot 0 = the fired heading; slots 1..9 = evenly spaced headings from one
                 * escape angle below the true bearing to one above. */
                for (int fan = 0; fan <= 9; fan ++) {
                    // Once the projection settles, only slot 0 is scored for this candidate, so
                    // its other slots get nothing from it.
                    if (fan > 0 && fanSampler.isEmpty())
                        break;
                    // Offsets run in quarter escape angles: fan 1 gives −4/4, fan 5 gives the true
                    // bearing, and fan 9 gives +4/4.
                    double heading = fan == 0 ? ourBullet.getHeadingRadians()
                        : trueBearing + (fan - 1 - 4) * sliverRad / 4.0;
                    waveScorer.addSegments(cand, ourBullet.getX(), ourBullet.getY(), heading, bulletSpeed,
                            enemyTrail.startTime(), firstPass, battlefield);
                    if (fan == 0 && !waveScorer.isEmpty())
                        wavesMet ++;
                    fanScores[fan] += waveScorer.coverage(cand, fanSampler) * weight;
                }
            }
            // Comparing chosen with best shows how much a re-aimed shot within the fan could have
            // gained.
            double chosen = fanScores[0], best = fanScores[0];
            for (int i = 1; i <= 9; i ++)
                best = Math.max(best, fanScores[i]);
            chosenSum += chosen;
            bestFanSum += best;
        }
        long cost = System.nanoTime() - entryNanos;
        cpuNanos += cost;
        maxCpuNanos = Math.max(maxCpuNanos, cost);
        return cost;
    }

    /** Last trail index reached before the candidate first passes a trail point (0 if it passes at once). */
    static int lastPassingIndex(Candidate candidate, Path trail) {
        int lastIndex = 0;
        // Index i is checked at time startTime + i − 1. Example: with five trail points and the
        // first pass at i = 3, the result is 2.
        for (int i = 1; i < trail.count(); i ++) {
            if (candidate.passesAt(trail.xAt(i), trail.yAt(i), trail.startTime() + i - 1))
                return lastIndex;
            lastIndex = i;
        }
        return lastIndex;
    }

    /** Logs the battle's shadow-value and CPU summary. */
    public static void logReport() {
        // Flooring the count at 1 keeps the means at zero, not NaN, when no shot was recorded.
        double n = Math.max(1L, shotCount);
        Logger log = Logger.getInstance();
        if (Logger.enabled)
            log.debug(String.format(Locale.ROOT,
                "Shadow value: shots %d, waves met %d, chosen %+.3f, best-of-fan %+.3f, attack %+.3f (mean energy per shot)",
                shotCount, wavesMet, chosenSum / n, bestFanSum / n, attackSum / n));
        if (Logger.enabled)
            log.debug(String.format(Locale.ROOT, "Shadow value CPU: mean %.1f us, worst %.1f us per shot",
                cpuNanos / 1e3 / n, maxCpuNanos / 1e3));
    }
}
