/*
 * Orders surfer candidates by a table value chosen by label family and by a situation index built
 * from wave count, distance from the center and maximum displacement, optionally multiplied by a
 * bucket scale. When sampling is on and requested, each value becomes a random key, so the order
 * is a weighted random permutation; otherwise the values sort directly, highest first. A leading
 * best candidate stays pinned at the front, and the list may then be cut to a budget. The tables
 * never change, and the random generator is shared by all calls.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.List;
import java.util.Random;

import robocode.util.Utils;

/** Reorders a {@link Surfer} candidate list by a per-label, per-situation table value,
 * optionally sampled, and optionally truncates it to a budget. */
final class CandidateRanker {
    /** Maximum number of candidates kept after ranking ({@code move.candidateBudget};
     * 0 keeps all). */
    static final int candidateBudget = ExperimentSwitches.getInt("move.candidateBudget", 0);

    /** Whether the order is randomly sampled from the table values instead of sorted directly. */
    static final boolean candidateSample = ExperimentSwitches.getBoolean("move.candidateSample", true);

    private static Random random; // created on the first sampled call

    /** Label families of the table rows, matched as prefixes followed by the end or a space. */
    private static final String[] LABELS = {"surf", "orbit", "random", "retreat", "push", "advance", "safe", "safe2",
            "glide", "decoy"};

    /** Table values by row and situation index; glide and decoy have two rows each. */
    private static final double[][] COSTS = {{7.44, 7.44, 7.44, 21.9, 13.71, 3.49, 3.19, 3.3, 6.29, 7.44, 7.44, 7.44, 60.11,
            26.02, 5.51, 3.25, 12.57, 23.08},
            {5.89, 0.67, 1.22, 3.93, 1.51, 1.69, 1.66, 1.65, 1.66, 4.05, 0.46, 2.89, 1.64, 1.52, 1.65, 1.66, 1.66, 1.66},
            {2.67, 1.32, 2.89, 1.97, 2.48, 1.37, 3.04, 2.45, 1.69, 8.34, 1.21, 1.99, 4.89, 2.48, 1.72, 8.44, 6.68, 2.77},
            {4.91, 0.4, 1.26, 2.9, 0.73, 0.59, 2.3, 2.31, 2.06, 11.42, 4.05, 1.83, 4.3, 3.75, 1.56, 4.25, 1.83, 0.62},
            {1.0, 2.3, 1.32, 1.13, 2.81, 7.48, 1.4, 0.79, 0.87, 1.14, 0.82, 1.63, 0.68, 0.76, 1.16, 3.76, 0.45, 0.4},
            {2.41, 2.36, 0.37, 0.79, 1.21, 0.54, 0.89, 0.62, 0.19, 0.34, 0.44, 0.55, 0.31, 1.34, 0.4, 0.34, 0.13, 0.38},
            {1.34, 1.34, 1.34, 1.39, 1.97, 0.58, 2.59, 1.13, 1.21, 1.34, 1.34, 1.34, 1.18, 0.71, 1.43, 1.71, 0.66, 1.17},
            {2.01, 2.01, 2.01, 2.01, 2.01, 2.01, 6.02, 2.26, 1.74, 2.01, 2.01, 2.01, 2.01, 2.01, 2.01, 1.61, 2.54, 2.05},
            {36.04, 23.45, 17.59, 15.56, 26.05, 33.67, 24.49, 21.65, 27.46, 27.33, 23.18, 23.99, 25.54, 22.77, 24.95,
            24.22, 28.73, 24.12},
            {1.49, 0.67, 1.11, 3.27, 1.15, 1.54, 4.08, 1.91, 1.7, 1.87, 2.12, 2.23, 1.92, 1.84, 1.87, 5.55, 2.21, 1.75},
            {2.46, 1.29, 0.73, 2.57, 2.75, 0.69, 2.03, 1.75, 0.82, 4.19, 1.5, 1.54, 1.24, 2.62, 1.27, 1.31, 1.66, 1.35},
            {3.69, 2.2, 1.79, 4.63, 3.18, 1.98, 3.26, 2.25, 1.67, 2.71, 2.52, 2.15, 3.71, 2.19, 2.28, 3.18, 2.09, 2.39}};

    /** Multiplier per {@link #bucketOf} bucket. */
    private static final double[] labelScales = {0.48, 0.56, 0.69, 1.03, 0.88, 0.77, 0.78, 0.76, 1.68, 1.6, 1.36, 1.09, 1.8, 1.55,
            1.71, 1.56, 1.05, 1.06, 1.34, 1.58, 0.69, 0.68, 1.12, 2.1, 0.72, 0.85, 1.22, 3.59, 0.74, 0.86, 1.28, 1.74,
            0.68, 0.72, 0.97, 1.44, 0.55, 0.56, 0.53, 0.56, 0.45, 0.54, 0.52, 0.59, 0.46, 0.6, 0.88, 1.24, 0.19, 0.18,
            0.3, 0.57, 0.59, 0.48, 0.46, 0.46, 1.46, 1.49, 1.36, 1.17, 2.07, 2.37, 2.45, 2.44, 1.54, 1.54, 1.68, 1.69,
            1.07, 0.75, 0.72, 0.79, 1.73, 1.6, 1.2, 1.13, 1.86, 1.81, 1.68, 1.86, 1.61, 1.93, 2.73, 4.46, 1.1, 1.15,
            1.1, 1.31, 0.52, 0.75, 0.8, 0.63, 0.2, 0.43, 0.98, 1.64};

    /** Sorts the candidates by descending score with a stable insertion sort, leaving
     * {@code best} in place when it is first, then truncates to the configured budget.
     * Scores are sampled only when {@code need} is set and sampling is enabled. */
    static void rank(Surfer s, Candidate best, List out, boolean need) {
        // pinned is 1 only when best is already at index 0; the loop starts past it and the inner
        // loop never moves anything into slot 0, so best keeps its place and its score is not
        // recomputed.
        int pinned = best != null && !out.isEmpty() && out.get(0) == best ? 1 : 0;
        int context = contextIndex(s);
        boolean sample = candidateSample && need;
        if (sample && random == null) random = new Random();
        for (int i = pinned; i < out.size(); i++) {
            Candidate c = (Candidate) out.get(i);
            // Scores are assigned as each element is reached, so every element before i already
            // carries this call's score when compared.
            c.score = lookupCost(c, context);
            // The key is the log of a uniform draw divided by the value, so a larger value gives a
            // key nearer zero and tends to come earlier.
            if (sample) c.score = discountedLog(c.score, random.nextDouble());
            int j = i;
            // The comparison is strict, so equal scores never swap and ties keep their input
            // order; for example, several unknown labels at positive infinity stay in generation
            // order.
            while (j > pinned && ((Candidate) out.get(j - 1)).score < c.score) {
                out.set(j, out.get(j - 1));
                out.set(j - 1, c);
                j--;
            }
        }
        // Keeps the pinned entry plus the budget: with a budget of 5 and a pinned best, a list of
        // 9 shrinks to 6.
        if (candidateBudget > 0 && out.size() > pinned + candidateBudget) {
            out.subList(pinned + candidateBudget, out.size()).clear();
        }
    }

    /** Sampling key {@code log(u) / cost}: positive infinity stays positive infinity, and a
     * non-positive cost maps to negative infinity. */
    static double discountedLog(double cost, double u) {
        // Infinity is returned as is because log(u) divided by infinity would collapse to zero
        // instead of giving a top key.
        if (cost == Double.POSITIVE_INFINITY) return Double.POSITIVE_INFINITY;
        // The negated test also sends NaN to negative infinity.
        if (!(cost > 0)) return Double.NEGATIVE_INFINITY;
        // u is raised to the smallest positive double because nextDouble can return 0. Example:
        // cost 2 with u 0.5 gives -0.347, while cost 4 gives the higher key -0.173.
        return Math.log(Math.max(u, Double.MIN_VALUE)) / cost;
    }

    /** Table value of a candidate in a situation, scaled by its bucket when it has one;
     * unknown labels get positive infinity. */
    static double lookupCost(Candidate c, int ctx) {
        int labelIndex = labelIndex(c.label);
        if (labelIndex < 0) return Double.POSITIVE_INFINITY;
        // glide and decoy each pick one of two rows by the sign of the bump power
        int row = labelIndex < 8 ? labelIndex : 8 + 2 * (labelIndex - 8) + (BumpFire.bumpPower() > 0.0 ? 0 : 1);
        double cost = COSTS[row][ctx];
        // A bucket of -1 leaves the table value unscaled; otherwise the bucket must lie in 0..95,
        // the length of labelScales.
        return c.bucket >= 0 ? cost * labelScales[c.bucket] : cost;
    }

    /** First label family whose name is the label itself or a prefix followed by a space;
     * -1 when none matches. */
    static int labelIndex(String label) {
        for (int i = 0; i < LABELS.length; i++) {
            String prefix = LABELS[i];
            // The space check stops a prefix from matching a longer name: "safe2" fails "safe"
            // because the next character is '2' and matches at index 7, while "glide 3+" matches
            // "glide".
            if (label.startsWith(prefix)
                    && (label.length() == prefix.length() || label.charAt(prefix.length()) == ' ')) return i;
        }
        return -1;
    }

    /** Situation index 0..17: wave count (up to two) x distance-to-center class, plus 9
     * when the maximum displacement exceeds 3. */
    static int contextIndex(Surfer s) {
        int nWaves = Math.min(2, s.waves.size());
        // Without a fixed center the distance is taken as 400, which falls in the middle class.
        double cd = s.fixedCenter ? s.me.distanceTo(s.centerX, s.centerY) : 400.0;
        int dClass = cd < 300 ? 0 : (cd < 500 ? 1 : 2);
        // Example: two or more waves, a center distance of 320 and a maximum displacement of 5
        // give 2*3 + 1 + 9 = 16.
        return nWaves * 3 + dClass + (s.maxDisplacement > 3.0 ? 9 : 0);
    }

    /** Bucket from the angle relative to the bearing from the center (12 sectors, mirrored
     * by the direction of travel) and the distance (4 classes), offset by 48 while a wave
     * is coming. */
    static int bucketOf(Surfer s, double angle, double distance) {
        // atan2 of dx then dy measures the bearing from the y axis, the same convention as the
        // robot's heading.
        double centerBearing = StrictMath.atan2(s.me.x - s.centerX, s.me.y - s.centerY);
        // direction is -1 when velocity times the sine of the heading relative to that bearing is
        // negative, so both ways of travelling around the center map onto the same sectors.
        int direction = s.me.velocity * StrictMath.sin(s.me.heading - centerBearing) < 0.0 ? -1 : 1;
        int sector = Math.min(11,
                Math.max(0,
                (int) Math.floor((Utils.normalRelativeAngle(angle - centerBearing) * direction + Math.PI) / 0.5235987755982988)));
        // Classes are 47.5 wide starting from 60: distance 200 gives 140/47.5 = 2.9, class 2;
        // anything under 107.5 is class 0 and anything from 202.5 up is class 3.
        int distanceClass = Math.min(3, Math.max(0, (int) ((distance - 60.0) / 47.5)));
        // Example: sector 6, class 2 and no lock give bucket 26; the same values with a lock give
        // 74.
        return (s.nearestWave != null ? 48 : 0) + sector * 4 + distanceClass;
    }
}
