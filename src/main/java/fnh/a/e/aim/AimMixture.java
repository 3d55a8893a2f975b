/*
 * Blends the 51-bin aim distributions of several component predictors into one distribution,
 * weighting each component by a softmax of its log prior plus its discounted score divided by a
 * temperature. predict must run on a candidate before update: predict stores every component's
 * distribution in c.predictions, and update later scores each one at the observed offset. Without
 * stored predictions, update scores nothing, though it still forwards the bullet to the
 * components. In learning mode, 20 hypotheses (5 forget rates × 4 temperatures) each build their
 * own blend. Each hypothesis gains evidence from how well its blend predicted each bullet, and the
 * reported weights are averaged over the hypotheses' posterior.
 */
package fnh.a.e.aim;

import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.Arrays;

/**
 * Mixture over enemy-aim predictors.
 *
 * <p>Each predictor's score is a discounted sum of its per-bullet log scores. The blend weights
 * are a tempered softmax of those scores, offset by log priors. Optionally the mixture also learns
 * its own forget rate and temperature from bullet outcomes, keeping one hypothesis per
 * (forget, temperature) pair.
 */
public final class AimMixture implements Predictor {
    /** Per-bullet discount on the cumulative score. */
    static final double FORGET = ExperimentSwitches.getDouble("enemyAim.forget", 0.97);

    /** Softmax temperature on the score. */
    static final double TEMPERATURE = ExperimentSwitches.getDouble("enemyAim.temperature", 3.0);

    /** Whether the full predictor set uses the "uniform" prior set rather than the "linear" one. */
    static final boolean UNIFORM_PRIORS = !ExperimentSwitches.getString("enemyAim.linearDragPriors", "uniform").equals("linear");

    /** Whether the mixture meta-learns its own forget rate and temperature from bullet outcomes. */
    static final boolean LEARN_MIX = ExperimentSwitches.getBoolean("enemyAim.learnMix", false);

    /** The forget rates considered when learning the mixture. */
    static final double[] FORGET_CHOICES = {0.90, 0.95, 0.97, 0.99, 1.00};

    /** The softmax temperatures considered when learning the mixture. */
    static final double[] TEMPERATURE_CHOICES = {1.0, 2.0, 3.0, 5.0};

    /**
     * components and logPriors are indexed in parallel, and every weight loop runs over
     * components.length reading logPriors[i], so the priors array must be at least that long.
     */
    private final Predictor[] components;
    private final double[] logPriors;
    /**
     * Recurrence per scored bullet is S ← FORGET·S + shot; with FORGET 0.97, two shots of −1 from
     * zero give −1, then −1.97.
     */
    private final double[] cumulativeScores;
    /**
     * Counts every update call, whether or not a prediction was scored.
     */
    private int bulletsSeen;

    /** When learning the mixture: per (forget choice, component) discounted sum of log scores. */
    private double[][] sufficientStats;

    /** Meta-hypothesis evidence, one cell per (forget, temperature). */
    private double[] logEvidence;

    /** For each meta hypothesis: the index of its forget rate. */
    private int[] forgetIndex;

    /** For each meta hypothesis: its temperature. */
    private double[] temperatureOf;

    /**
     * Only ratios of the priors matter: scaling them all by one constant shifts every softmax
     * exponent equally and cancels in the normalisation. A zero prior becomes −infinity, which
     * pins that component's weight at 0.
     */
    public AimMixture(Predictor[] components, double[] priors) {
        this.components = components;
        this.logPriors = new double[priors.length];
        for (int i = 0; i < priors.length; i ++)
            this.logPriors[i] = Math.log(priors[i]);
        this.cumulativeScores = new double[components.length];
        if (LEARN_MIX) {
            sufficientStats = new double[FORGET_CHOICES.length][components.length];
            // Cells are laid out forget-major, so cell = forgetIx·4 + temperature index;
            // describeSettings relies on this layout when it uses k % 4.
            int cells = FORGET_CHOICES.length * TEMPERATURE_CHOICES.length;
            logEvidence = new double[cells];
            forgetIndex = new int[cells];
            temperatureOf = new double[cells];
            int cell = 0;
            for (int forgetIx = 0; forgetIx < FORGET_CHOICES.length; forgetIx ++)
                for (double t : TEMPERATURE_CHOICES) {
                    forgetIndex[cell] = forgetIx;
                    temperatureOf[cell] = t;
                    // The configured setting starts with 0.4 of the prior mass, the rest share 0.6.
                    boolean primary = FORGET_CHOICES[forgetIx] == FORGET && t == TEMPERATURE;
                    // With the defaults 0.97 and 3.0, cell 2·4+2 = 10 starts at log 0.4 and each
                    // of the other 19 at log(0.6/19) ≈ log 0.0316. If the configured pair matches
                    // no cell, all 20 start equal, which posteriorWeights' normalisation makes
                    // harmless.
                    logEvidence[cell ++] = Math.log(primary ? 0.4 : 0.6 / (cells - 1));
                }
        }
    }

    /**
     * Subtracting the largest exponent before exp keeps it from overflowing. Example: equal
     * priors, scores 0 and −3, temperature 3 give exponents differing by 1, so the weights are
     * about 0.731 and 0.269.
     */
    private double[] softmax(double[] scores, double temperature) {
        double[] w = new double[components.length];
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < w.length; i ++) {
            w[i] = logPriors[i] + scores[i] / temperature;
            max = Math.max(max, w[i]);
        }
        double sum = 0.0;
        for (int i = 0; i < w.length; i ++) {
            w[i] = Math.exp(w[i] - max);
            sum += w[i];
        }
        for (int i = 0; i < w.length; i ++)
            w[i] /= sum;
        return w;
    }

    /** The posterior over the meta hypotheses (softmax of their evidence), updated by
     *  {@link #update(Candidate, double)}. */
    double[] posteriorWeights() {
        // logEvidence exists only when LEARN_MIX is set, so this must only be called in learning
        // mode. It uses the same max-shift as softmax but without priors or temperature.
        double[] w = new double[logEvidence.length];
        double max = Double.NEGATIVE_INFINITY;
        for (double e : logEvidence)
            max = Math.max(max, e);
        double sum = 0.0;
        for (int k = 0; k < w.length; k ++) {
            w[k] = Math.exp(logEvidence[k] - max);
            sum += w[k];
        }
        for (int k = 0; k < w.length; k ++)
            w[k] /= sum;
        return w;
    }

    /** Builds the default mixture; the predictor set grows with the enabled predictor tiers. */
    public static AimMixture createDefault() {
        EnemyAimConfig bulletParams = new EnemyAimConfig(6.0, 0.05, 0.3, 10, 5, 0.05, 0, 16, 31, 1000, 7, 4);
        EnemyAimConfig flightParams = new EnemyAimConfig(6.0, 0.1, 0.0, 30, 15, 0.02, 0, 4, 63, 3000, 9, 0);
        // Both parameter sets are each shared by two aimers, and the four trees appear at the same
        // positions in every branch below.
        Predictor[] trees = new Predictor[] {
            new EnemyAimTree("treeBullets", WaveSource.BULLETS, 100, bulletParams),
            new EnemyAimTree("treeBulletsFast", WaveSource.BULLETS, 40, bulletParams),
            new EnemyAimTree("treeVisits", WaveSource.VISITS, 0, flightParams),
            new EnemyAimTree("treeVisitsFast", WaveSource.VISITS, 100, flightParams),
        };
        // Branches are tried from the richest predictor set down. In every branch the priors line
        // up with the components by position and sum to 1.00, so any added predictor needs a prior
        // in the same slot.
        if (BasePredictor.tolerant) {
            // The 21-component set is the only one whose priors depend on UNIFORM_PRIORS. The two
            // arrays differ only for Linear, LinearWalls, LinearStale and Uniform.
            if (BasePredictor.nanoCircular && BasePredictor.nonIterLinear && BasePredictor.linearDrag)
                return new AimMixture(
                    new Predictor[]{
                        new HeadOn(), new Linear(), new LinearWalls(), new LinearStale(), new Circular(), new CircularStale(),
                        new NanoCircular(),
                        new Uniform(),
                        trees[0], trees[1], trees[2], trees[3],
                        new NonIterLinear(1), new NonIterLinear(2), new NonIterLinear(3),
                        new LinearDrag(1), new LinearDrag(2), new LinearDrag(7),
                        new LinearDrag(8), new LinearDrag(9), new LinearDrag(10)
                    },
                    UNIFORM_PRIORS
                        ? new double[]{0.23, 0.06, 0.03, 0.03, 0.03, 0.02, 0.04, 0.17, 0.09, 0.09, 0.05, 0.05, 0.02, 0.02, 0.02, 0.005, 0.005, 0.01, 0.01, 0.01, 0.01}
                        : new double[]{0.23, 0.04, 0.02, 0.01, 0.03, 0.02, 0.04, 0.22, 0.09, 0.09, 0.05, 0.05, 0.02, 0.02, 0.02, 0.005, 0.005, 0.01, 0.01, 0.01, 0.01});
            if (BasePredictor.nanoCircular && BasePredictor.nonIterLinear)
                return new AimMixture(
                    new Predictor[]{
                        new HeadOn(), new Linear(), new LinearWalls(), new LinearStale(), new Circular(), new CircularStale(),
                        new NanoCircular(),
                        new Uniform(),
                        trees[0], trees[1], trees[2], trees[3],
                        new NonIterLinear(1), new NonIterLinear(2), new NonIterLinear(3)
                    },
                    new double[]{ 0.23, 0.06, 0.03, 0.03, 0.03, 0.02, 0.04, 0.22, 0.09, 0.09, 0.05, 0.05, 0.02, 0.02, 0.02 });
            if (BasePredictor.nanoCircular)
                return new AimMixture(
                    new Predictor[]{
                        new HeadOn(), new Linear(), new LinearWalls(), new LinearStale(), new Circular(), new CircularStale(),
                        new NanoCircular(),
                        new Uniform(),
                        trees[0], trees[1], trees[2], trees[3]
                    },
                    new double[]{ 0.23, 0.08, 0.04, 0.06, 0.03, 0.02, 0.04, 0.22, 0.09, 0.09, 0.05, 0.05 });
            return new AimMixture(
                new Predictor[]{
                    new HeadOn(), new Linear(), new LinearWalls(), new LinearStale(), new Circular(), new CircularStale(),
                    new Uniform(),
                    trees[0], trees[1], trees[2], trees[3]
                },
                new double[]{ 0.23, 0.08, 0.04, 0.06, 0.05, 0.04, 0.22, 0.09, 0.09, 0.05, 0.05 });
        }
        // Without the tolerant tier, only eight components are used.
        return new AimMixture(
            new Predictor[]{
                new HeadOn(), new Linear(), new Circular(), new Uniform(),
                trees[0], trees[1], trees[2], trees[3]
            },
            new double[]{0.23, 0.18, 0.09, 0.22, 0.09, 0.09, 0.05, 0.05});
    }

    /**
     * Current blend weights (tempered softmax of the cumulative score), summing to 1 across
     * the predictors. When learning the mixture this is the posterior-weighted average of each
     * meta hypothesis's weights.
     */
    public double[] blendedWeights() {
        // Each hypothesis's weights come from softmax over the stats for its forget rate at its
        // own temperature, then are summed, scaled by its posterior. Hypotheses under 1e-6
        // posterior are skipped, and that mass is not added back.
        if (LEARN_MIX) {
            double[] post = posteriorWeights();
            double[] out = new double[components.length];
            for (int k = 0; k < post.length; k ++) {
                if (post[k] < 1e-6)
                    continue;
                double[] w = softmax(sufficientStats[forgetIndex[k]], temperatureOf[k]);
                for (int i = 0; i < out.length; i ++)
                    out[i] += post[k] * w[i];
            }
            return out;
        }
        // Same computation as softmax, applied to the configured-discount scores at the fixed
        // TEMPERATURE.
        double[] w = new double[components.length];
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < w.length; i ++) {
            w[i] = logPriors[i] + cumulativeScores[i] / TEMPERATURE;
            max = Math.max(max, w[i]);
        }
        double sum = 0.0;
        for (int i = 0; i < w.length; i ++) {
            w[i] = Math.exp(w[i] - max);
            sum += w[i];
        }
        for (int i = 0; i < w.length; i ++)
            w[i] /= sum;
        return w;
    }

    @Override
    public Distribution predict(Candidate c) {
        double[] w = blendedWeights();
        // Every component predicts on every call, even at near-zero weight, because update scores
        // all of them from c.predictions. Each bin k receives Σ wᵢ·dᵢ.valueAt(k).
        c.predictions = new Distribution[components.length];
        double[] density = new double[51];
        for (int i = 0; i < components.length; i ++) {
            Distribution d = components[i].predict(c);
            c.predictions[i] = d;
            for (int k = 0; k < density.length; k ++)
                density[k] += w[i] * d.valueAt(k);
        }
        return Distribution.fromWeights(density);
    }

    @Override
    public void update(Candidate c, double flatBearing) {
        // Evidence is scored with the stats as they stood before this bullet, and only then are
        // the stats advanced. Reversing the order would let each hypothesis be judged on a bullet
        // it had already absorbed.
        if (c.predictions != null && LEARN_MIX) {
            double offset = c.bearingOffset(flatBearing);
            double[] logLik = new double[components.length];
            for (int i = 0; i < components.length; i ++)
                logLik[i] = logScore(i, c, offset);
            /* Meta-evidence: each meta hypothesis's likelihood of this bullet under its own blend. */
            for (int k = 0; k < logEvidence.length; k ++) {
                double[] w = softmax(sufficientStats[forgetIndex[k]], temperatureOf[k]);
                double mix = 0.0;
                for (int i = 0; i < w.length; i ++)
                    mix += w[i] * Math.exp(logLik[i]);
                // A hypothesis gains the log of its blend's likelihood, Σ wᵢ·exp(logLikᵢ), so the
                // hypotheses whose weights favoured the right components gain the most.
                logEvidence[k] += Math.log(mix);
            }
            /* Each component keeps one discounted score per forget choice. */
            for (int m = 0; m < FORGET_CHOICES.length; m ++)
                for (int i = 0; i < components.length; i ++)
                    sufficientStats[m][i] = FORGET_CHOICES[m] * sufficientStats[m][i] + logLik[i];
            /* The primary cumulative score keeps feeding diagnostics under the configured discount. */
            for (int i = 0; i < components.length; i ++)
                cumulativeScores[i] = FORGET * cumulativeScores[i] + logLik[i];
        } else if (c.predictions != null) {
            // Scores each component exactly as logScore does, but only feeds the
            // configured-discount cumulative scores.
            double offset = c.bearingOffset(flatBearing);
            for (int i = 0; i < components.length; i ++) {
                double shot;
                if (components[i] instanceof BasePredictor && BasePredictor.tolerant) {
                    double m = BasePredictor.weightedMean(c.predictions[i], offset);
                    shot = Math.log(Math.max(0.10200000000000001, m));
                } else
                    shot = c.predictions[i].logDensityAt(offset, 0.002);
                cumulativeScores[i] = FORGET * cumulativeScores[i] + shot;
            }
        }
        // Components learn from every bullet whether or not this mixture scored it, and do so
        // after scoring, so their own update cannot alter the distributions being judged.
        for (Predictor p : components)
            p.update(c, flatBearing);
        bulletsSeen ++;
    }

    /**
     * For a tolerant BasePredictor, the score is the log of its weighted mean at the offset,
     * floored at 0.102… so that one bad miss has a bounded cost. Other predictors contribute
     * logDensityAt(offset, 0.002) directly.
     */
    private double logScore(int i, Candidate c, double offset) {
        if (components[i] instanceof BasePredictor && BasePredictor.tolerant) {
            double m = BasePredictor.weightedMean(c.predictions[i], offset);
            return Math.log(Math.max(0.10200000000000001, m));
        }
        return c.predictions[i].logDensityAt(offset, 0.002);
    }

    /** Summary of the learned meta-weights: the top three meta hypotheses, plus the posterior
     *  marginalised onto forget and temperature. {@code null} when the mixture is not learning. */
    public String describeSettings() {
        if (!LEARN_MIX)
            return null;
        // Cells are sorted by descending posterior and the first three are reported as
        // forget/temperature posterior.
        double[] post = posteriorWeights();
        Integer[] order = new Integer[post.length];
        for (int i = 0; i < order.length; i ++)
            order[i] = i;
        java.util.Arrays.sort(order, (a, b) -> Double.compare(post[b], post[a]));
        StringBuilder out = new StringBuilder("Aim mixture settings after " + bulletsSeen + " bullets:");
        for (int r = 0; r < 3; r ++) {
            int k = order[r];
            out.append(String.format(" %.2f/%.0f %.3f", FORGET_CHOICES[forgetIndex[k]], temperatureOf[k], post[k]));
        }
        /* Marginals of the posterior over forget and over temperature. */
        double[] mf = new double[FORGET_CHOICES.length], mt = new double[TEMPERATURE_CHOICES.length];
        for (int k = 0; k < post.length; k ++) {
            mf[forgetIndex[k]] += post[k];
            // The temperature index is k % 4 because cells were filled forget-major with
            // temperature as the inner loop.
            mt[k % TEMPERATURE_CHOICES.length] += post[k];
        }
        out.append("; forget");
        for (int f = 0; f < mf.length; f ++)
            out.append(String.format(" %.2f:%.2f", FORGET_CHOICES[f], mf[f]));
        out.append("; temperature");
        for (int t = 0; t < mt.length; t ++)
            out.append(String.format(" %.0f:%.2f", TEMPERATURE_CHOICES[t], mt[t]));
        return out.toString();
    }

    @Override
    public void resolve(Candidate c, double hitAngle) {
        // The mixture keeps no state of its own about resolved hits; each component receives the
        // hit angle.
        for (Predictor p : components)
            p.resolve(c, hitAngle);
    }

    @Override
    public String describe() {
        StringBuilder out = new StringBuilder();
        // Joins the non-null component descriptions with "; "; when every component returns null,
        // so does this method.
        for (Predictor p : components) {
            String d = p.describe();
            if (d != null)
                out.append(out.length() == 0 ? "" : "; ").append(d);
        }
        return out.length() == 0 ? null : out.toString();
    }

    @Override
    public int bulletCount() {
        return bulletsSeen;
    }

    /** Per-component weight and cumulative-score breakdown for diagnostics. */
    public String describeComponents() {
        // Weights are recomputed on each call, and the scores shown are the configured-discount
        // ones even in learning mode.
        double[] w = blendedWeights();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < components.length; i ++)
            out.append(String.format("%s%s w=%.3f score=%+.2f", i == 0 ? "" : "; ",
                components[i], w[i], cumulativeScores[i]));
        return out.toString();
    }

    @Override
    public String toString() {
        double[] w = blendedWeights();
        StringBuilder out = new StringBuilder("mix");
        for (int i = 0; i < components.length; i ++)
            out.append(String.format(" %s %.2f", components[i], w[i]));
        return out.toString();
    }
}
