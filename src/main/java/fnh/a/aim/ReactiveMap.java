/*
 * Learns an affine map from a tracked position a few ticks ago to the position now, and tracks how
 * often that map lands within 18 units. record fills a 256-slot ring of positions by tick. update
 * runs at most once per tick: it scores the current fit, adds the newest pair for every lag 0 to 5
 * into exponentially decayed normal equations and refits. The refit keeps the lag with the lowest
 * residual. The last constructed instance is exposed through current.
 */
package fnh.a.aim;

import app.geometry.MathUtil;
import app.geometry.Point;

import java.util.Arrays;
import java.util.Locale;

public final class ReactiveMap {

    private static final double polish = 0.99;
    private static final int fitLags = 6;
    private static final int minSamples = 20;
    private static final double holdRadius = 18.0;
    private static final int ringSize = 256;
    /**
     * times marks which tick each slot holds, so overwritten slots are told apart; unused slots
     * keep Long.MIN_VALUE.
     */
    private final long[] times = new long[ringSize];
    private final double[] xs = new double[ringSize];
    private final double[] ys = new double[ringSize];
    /**
     * Per lag: the 3x3 Gram matrix of (x, y, 1) in row-major order, right-hand sides for x and y,
     * the sum of squared targets and a decayed sample count.
     */
    private final double[][] gram = new double[fitLags][9];
    private final double[][] rhsX = new double[fitLags][3];
    private final double[][] rhsY = new double[fitLags][3];
    private final double[] sumSq = new double[fitLags];
    private final double[] count = new double[fitLags];
    private long lastTick = Long.MIN_VALUE;
    private double hits;
    private double trials;
    private double fieldW = 800.0;
    private double fieldH = 600.0;
    private static ReactiveMap current;
    private int bestLag = -1;
    private final double[] coefX = new double[3];
    private final double[] coefY = new double[3];
    private double rms = Double.POSITIVE_INFINITY;

    public ReactiveMap() {
        Arrays.fill(times, Long.MIN_VALUE);
        current = this;
    }


    public static ReactiveMap current() {
        return current;
    }


    public void setField(double width, double height) {
        this.fieldW = width;
        this.fieldH = height;
    }


    public void record(long tick, double x, double y) {
        int i = (int) Math.floorMod(tick, (long) ringSize);
        times[i] = tick;
        xs[i] = x;
        ys[i] = y;
    }

    public void update(long tick, double x, double y) {
        if (tick == lastTick) {
            return;
        }
        lastTick = tick;
        if (isFitted()) {
            // Scores the current prediction against the position bestLag ticks back; a hit needs
            // both axes within holdRadius.
            Point base = recall(tick - bestLag);
            if (base != null) {
                Point predicted = predict(base.getX(), base.getY(), fieldW, fieldH);
                boolean hit = Math.abs(predicted.getX() - x) <= holdRadius
                        && Math.abs(predicted.getY() - y) <= holdRadius;
                // Both decay by 0.99 per scored tick, so the hit rate weighs roughly the last
                // hundred scores.
                hits = polish * hits + (hit ? 1 : 0);
                trials = polish * trials + 1;
            }
        }
        for (int lag = 0; lag < fitLags; lag++) {
            int i = (int) Math.floorMod(tick - lag, (long) ringSize);
            // Skips lags whose earlier position was never recorded or has been overwritten.
            if (times[i] != tick - lag) {
                continue;
            }
            double[] basis = {xs[i], ys[i], 1.0};
            // Decay happens only when a lag gets a new pair, so idle lags keep their weight.
            for (int k = 0; k < 9; k++) {
                gram[lag][k] *= polish;
            }
            for (int k = 0; k < 3; k++) {
                rhsX[lag][k] *= polish;
                rhsY[lag][k] *= polish;
            }
            sumSq[lag] *= polish;
            count[lag] *= polish;
            for (int k = 0; k < 3; k++) {
                for (int j = 0; j < 3; j++) {
                    gram[lag][3 * k + j] += basis[k] * basis[j];
                }
                rhsX[lag][k] += basis[k] * x;
                rhsY[lag][k] += basis[k] * y;
            }
            sumSq[lag] += x * x + y * y;
            count[lag] += 1;
        }
        refit();
    }

    // Least-squares affine fit for each lag; keeps the lag with the lowest residual
    private void refit() {
        bestLag = -1;
        rms = Double.POSITIVE_INFINITY;
        double[] wx = new double[3];
        double[] wy = new double[3];
        for (int lag = 0; lag < fitLags; lag++) {
            // The count decays toward 100, so reaching 20 takes 23 pairs: 0.99^23 is about 0.794,
            // giving about 20.6, while 22 pairs give 19.8.
            if (count[lag] < minSamples) {
                continue;
            }
            if (!solve3(gram[lag], rhsX[lag], wx)
                    || !solve3(gram[lag], rhsY[lag], wy)) {
                continue;
            }
            // At the least-squares solution the residual sum equals sumSq minus w·rhs for each
            // axis, so no samples need storing. Rounding can push it slightly negative, hence the
            // clamp below.
            double resid = sumSq[lag];
            for (int k = 0; k < 3; k++) {
                resid -= wx[k] * rhsX[lag][k] + wy[k] * rhsY[lag][k];
            }
            double r = Math.sqrt(Math.max(0.0, resid) / count[lag]);
            if (r < rms) {
                rms = r;
                bestLag = lag;
                System.arraycopy(wx, 0, coefX, 0, 3);
                System.arraycopy(wy, 0, coefY, 0, 3);
            }
        }
    }

    private static boolean solve3(double[] a, double[] b, double[] x) {
        double det = det3(a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8]);
        // Singular test relative to the diagonal product, with a floor of 1; a rejected lag is
        // skipped in refit.
        if (Math.abs(det) < 1e-9 * Math.max(1, Math.abs(a[0] * a[4] * a[8]))) {
            return false;
        }
        // Cramer's rule: each unknown replaces one column with b.
        x[0] = det3(b[0], a[1], a[2], b[1], a[4], a[5], b[2], a[7], a[8]) / det;
        x[1] = det3(a[0], b[0], a[2], a[3], b[1], a[5], a[6], b[2], a[8]) / det;
        x[2] = det3(a[0], a[1], b[0], a[3], a[4], b[1], a[6], a[7], b[2]) / det;
        return true;
    }

    private static double det3(double a00, double a01, double a02,
                               double a10, double a11, double a12,
                               double a20, double a21, double a22) {
        return a00 * (a11 * a22 - a12 * a21)
                - a01 * (a10 * a22 - a12 * a20)
                + a02 * (a10 * a21 - a11 * a20);
    }


    public double hitRate() {
        // 0 until a first prediction has been scored.
        return trials == 0 ? 0.0 : hits / trials;
    }


    public double fieldWidth() {
        return fieldW;
    }


    public double fieldHeight() {
        return fieldH;
    }


    public boolean isFitted() {
        return bestLag >= 0;
    }


    public int bestLag() {
        return bestLag;
    }


    public Point predict(double x, double y, double fieldWidth, double fieldHeight) {
        double px = coefX[0] * x + coefX[1] * y + coefX[2];
        double py = coefY[0] * x + coefY[1] * y + coefY[2];
        // Clamped to holdRadius from every edge, so a predicted x of 900 in an 800-wide field
        // becomes 782.
        return new Point(MathUtil.clamp(px, holdRadius, fieldWidth - holdRadius),
                MathUtil.clamp(py, holdRadius, fieldHeight - holdRadius));
    }


    public Point recall(long tick) {
        int i = (int) Math.floorMod(tick, (long) ringSize);
        // Null when the slot holds another tick, e.g. ticks 44 and 300 share slot 44.
        if (times[i] != tick) {
            return null;
        }
        return new Point(xs[i], ys[i]);
    }


    public String describe() {
        if (!isFitted()) {
            return "Reactive map: not fitted";
        }
        return String.format(Locale.ROOT,
                "Reactive map: lag %d, rms %.1f px, hold %.3f, "
                        + "x = %.3f ux %+.3f uy %+.1f, y = %.3f ux %+.3f uy %+.1f",
                bestLag, rms, hitRate(), coefX[0], coefX[1], coefX[2],
                coefY[0], coefY[1], coefY[2]);
    }
}
