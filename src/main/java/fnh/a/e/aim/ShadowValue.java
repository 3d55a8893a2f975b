/*
 * Scores each fired bullet by how much of the incoming waves' danger along the planned trail its
 * path would cover, weighting each wave by its weight. evaluate scores the actual heading and a
 * nine-angle fan around the aimed point, and adds the actual score, the best score and an attack
 * value to static totals. Scratch models are refilled for every wave and arm. log prints the
 * per-shot means of those totals.
 */
package fnh.a.e.aim;

import fnh.mega.diagnostics.Logger;
import app.geometry.AngleMath;
import fnh.a.gunstats.BulletMath;
import fnh.a.gunstats.ExchangeRates;
import app.movement.BattleField;
import app.movement.Trail;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.Rules;

/**
 * Measures the shadow value of each fired bullet against the incoming waves,
 * for its actual heading and for a fan of alternative angles, and logs the
 * running means.
 */
public final class ShadowValue {
    /**
     * These totals are static, so they add up across every instance and are only read by log.
     */
    private static long shots;
    private static long waveHits;
    private static double chosenSum;
    private static double bestSum;
    private static double attackSum;
    private static long totalNanos;
    private static long maxNanos;

    private final ShadowSegments hitModel = new ShadowSegments();
    private final AngleRange fanModel = new AngleRange();
    /**
     * One running score per arm, where index 0 is the actual heading.
     */
    private final double[] fanScores = new double[10];

    /**
     * Scores one fired bullet: arm 0 is its actual heading, arms 1..9 spread
     * around the direction to (chosenX, chosenY). Each wave's contribution is
     * scaled by its weight. Returns the time taken in nanoseconds.
     */
    public long evaluate(List waves, Trail trail, BattleField field,
                         Bullet chosen, double chosenX, double chosenY, double aimStrength) {
        long startTime = System.nanoTime();
        double fire = chosen.getPower();
        shots++;
        // The attack value is counted even when trail is null, so attackSum can include shots that
        // have no shadow score.
        attackSum += ExchangeRates.calibratedRate(Math.min(1.0, aimStrength))
                * (BulletMath.bulletHitBonus(fire) + BulletMath.bulletDamage(fire));
        if (trail != null) {
            double speed = Rules.getBulletSpeed(fire);
            double fan = AngleMath.directionAngle(chosen.getX(), chosen.getY(), chosenX, chosenY);
            double delta = AngleMath.asinOfRatio(speed);
            Arrays.fill(fanScores, 0);
            for (int i = 0; i < waves.size(); i++) {
                Wave wave = (Wave) waves.get(i);
                int cut = firstIndex(wave, trail);
                // A cut of 0 means the wave already reaches the trail's first step, so it is
                // skipped.
                if (cut == 0)
                    continue;
                WaveDanger.fillPath(wave, trail, fanModel);
                double probability = wave.weight();
                for (int arm = 0; arm <= 9; arm++) {
                    // When the path is empty, only arm 0 is scored and the fan arms add nothing
                    // for this wave.
                    if (arm > 0 && fanModel.isEmpty())
                        break;
                    // Arms 1..9 step by delta/4 from fan - delta to fan + delta: arm 1 gives fan -
                    // delta, arm 5 gives fan, and arm 9 gives fan + delta.
                    double angle = arm == 0 ? chosen.getHeadingRadians()
                            : fan + (arm - 1 - 4) * delta / 4.0;
                    hitModel.addSegments(wave, chosen.getX(), chosen.getY(), angle, speed, trail.getStartTime(), cut, field);
                    if (arm == 0 && !hitModel.isEmpty())
                        waveHits++;
                    fanScores[arm] += hitModel.coverage(wave, fanModel) * probability;
                }
            }
            // best starts from arm 0, so bestSum never falls below chosenSum.
            double best = fanScores[0];
            for (int arm = 1; arm <= 9; arm++)
                best = Math.max(best, fanScores[arm]);
            chosenSum += fanScores[0];
            bestSum += best;
        }
        long elapsed = System.nanoTime() - startTime;
        totalNanos += elapsed;
        maxNanos = Math.max(maxNanos, elapsed);
        return elapsed;
    }

    /** The last trail index the wave has not reached yet; 0 if it reaches index 1. */
    static int firstIndex(Wave wave, Trail trail) {
        // For example, if the wave first reaches index 4, cut ends as 3; a trail of size 1 or less
        // gives 0.
        int cut = 0;
        for (int i = 1; i < trail.size(); i++) {
            if (wave.reachedAt(trail.xAt(i), trail.yAt(i), trail.getStartTime() + i - 1))
                break;
            cut = i;
        }
        return cut;
    }

    public static void log() {
        // Dividing by at least 1 makes every mean print as zero before any shot.
        double n = Math.max(1, shots);
        Logger logger = Logger.getInstance();
        logger.debug(String.format(Locale.ROOT,
                "Shadow value: shots %d, waves met %d, chosen %+.3f, best-of-fan %+.3f, attack %+.3f (mean energy per shot)",
                shots, waveHits, chosenSum / n, bestSum / n, attackSum / n));
        logger.debug(String.format(Locale.ROOT, "Shadow value CPU: mean %.1f us, worst %.1f us per shot",
                totalNanos / 1000.0 / n, maxNanos / 1000.0));
    }
}
