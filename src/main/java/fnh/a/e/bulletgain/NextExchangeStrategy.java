/*
 * Scores each candidate movement path, as a SafetyStrategy, by how much it changes a
 * hit-probability estimate against the current position. Each tick, update runs first: it folds
 * the previous tick's telemetry into static totals, decides whether the strategy is active or
 * frozen, and on a full update refreshes the model. score then compares each path end with a
 * baseline computed once per set, and logSummary reports the accumulated spread and cost.
 */
package fnh.a.e.bulletgain;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import fnh.a.gunstats.ExchangeRates;
import fnh.a.gunstats.FlightTimeHitModel;
import fnh.a.gunstats.HitProbabilityModel;
import app.movement.Candidate;
import app.movement.MovePlanner;
import app.movement.SafetyStrategy;
import app.movement.Trail;
import fnh.bot.tracking.BotSnapshot;

import java.util.Locale;

public final class NextExchangeStrategy implements SafetyStrategy {

  /** Weight on the hit-probability change; 0 turns the strategy off. */
  public static final double SPREAD_SCALE = 0.0075 * ExperimentSwitches.getDouble("move.exchangeScale", 1.0);

  /** Whether a candidate's distance comes from the planner's projection instead of its path end. */
  public static final boolean PURSUIT_ENABLED = ExperimentSwitches.getBoolean("move.pursuit", true);
  /** Per-distance-bin hit probability model. */
  private HitProbabilityModel powerBins;
  /**
   * Set by update; when false, score returns 0 and gathers no telemetry.
   */
  private boolean active;
  /**
   * True after an update without fullUpdate; score then uses the cheaper expected-damage
   * comparison instead of the model.
   */
  private boolean frozen;
  /** Baseline reused for the set; NaN = not yet evaluated this set. */
  private double cachedBaseline;
  /**
   * Candidates scored since the last flushTick; the first one seeds minSpread and maxSpread.
   */
  private int tickCount;
  private double minSpread;
  private double maxSpread;
  private long lastCostNanos;

  // ---- telemetry ---------------------------------------------------------------------------------------------------------------------

  private static long ticks;
  private static double spreadTotal;
  private static long costTotal;
  private static long worstCost;

  @Override
  public String getName() {
    return "nextExchange";
  }

  public void update(BotSnapshot wave, double ourEnergy, double enemyEnergy, boolean fullUpdate) {
    flushTick();
    // Needs a nonzero scale and a snapshot with positive max distance; otherwise every score this
    // tick is 0.
    active = SPREAD_SCALE != 0 && wave != null && wave.getMaxDistance() > 0;
    frozen = !fullUpdate;
    if (!active) return;
    if (frozen) {
      cachedBaseline = Double.NaN;

      return;
    }
    long startNanos = System.nanoTime();
    // The model is built once, with the enemy energy seen on the first full update; later updates
    // only refresh it through setEnergies.
    if (powerBins == null) powerBins = new HitProbabilityModel(enemyEnergy);
    powerBins.setEnergies(ourEnergy, wave.getMaxDistance());
    cachedBaseline = Double.NaN;
    lastCostNanos = System.nanoTime() - startNanos;
  }

  /** Scaled change in hit probability against the current position; 0 when inactive. */
  @Override
  public double score(Candidate candidate, MovePlanner planner) {
    if (!active) return 0.0;
    if (frozen) {
      if (Double.isNaN(cachedBaseline)) cachedBaseline = ExchangeRates.expectedDamage(planner.state.distanceTo(planner.centerX, planner.centerY));
      // A candidate whose expected damage is above the baseline scores below 0; for example, a
      // baseline of 1.5 and a candidate value of 2.0 give -5.0 * 0.5 = -2.5.
      return -5.0 * (ExchangeRates.expectedDamage(distanceTo(candidate.getWave(), planner)) - cachedBaseline);
    }
    long startNanos = System.nanoTime();
    if (Double.isNaN(cachedBaseline)) cachedBaseline = powerBins.hitProbability(
        planner.state.distanceTo(planner.centerX, planner.centerY),
        missFactor(planner.state.x, planner.state.y, planner),
        missFactorAlt(planner.state.x, planner.state.y, planner));
    Trail trail = candidate.getWave();
    int last = trail.size() - 1;
    final double change = powerBins.hitProbability(
        distanceTo(trail, planner),
        missFactor(trail.xAt(last), trail.yAt(last), planner),
        missFactorAlt(trail.xAt(last), trail.yAt(last), planner)) - cachedBaseline;
    // tickCount++ == 0 seeds both bounds with the tick's first change, so the spread is max minus
    // min over this tick's candidates.
    if (tickCount++ == 0) { minSpread = change; maxSpread = change; }
    minSpread = Math.min(minSpread, change);
    maxSpread = Math.max(maxSpread, change);
    lastCostNanos += System.nanoTime() - startNanos;
    return SPREAD_SCALE * change;
  }

  private static double missFactor(double x, double y, MovePlanner planner) {
    if (!FlightTimeHitModel.wallTermEnabled) return 0.0;
    // One minus the in-bounds fraction from our point toward the center; 0 when the wall term is
    // disabled.
    return 1.0 - FlightTimeHitModel.inBoundsFraction(x, y, planner.centerX, planner.centerY, 14.0, planner.board.getWidth(), planner.board.getHeight());
  }

  private static double missFactorAlt(double x, double y, MovePlanner planner) {
    if (!FlightTimeHitModel.wallTermEnabled) return 0.0;
    // Same measure with the points swapped, from the center toward our point at the current bullet
    // speed.
    return 1.0 - FlightTimeHitModel.inBoundsFraction(planner.centerX, planner.centerY, x, y, ExchangeRates.bulletSpeed(), planner.board.getWidth(), planner.board.getHeight());
  }

  private static double distanceTo(Trail trail, MovePlanner planner) {
    if (PURSUIT_ENABLED) return planner.finalDistance(trail);
    int last = trail.size() - 1;
    return Math.hypot(trail.xAt(last) - planner.centerX, trail.yAt(last) - planner.centerY);
  }

  /** Folds the last tick's spread and cost into the totals. */
  private void flushTick() {
    // Resetting tickCount even when inactive keeps a stale count from seeding a later tick's
    // spread.
    if (!active || tickCount == 0) {
      tickCount = 0;
      return;
    }
    ticks++;
    spreadTotal += maxSpread - minSpread;
    costTotal += lastCostNanos;
    worstCost = Math.max(worstCost, lastCostNanos);
    tickCount = 0;
  }

  public void logSummary() {
    flushTick();
    final double meanSpread = ticks == 0 ? 0.0 : spreadTotal / (double) ticks;
    Logger.getInstance().debug(String.format(Locale.ROOT,
        "Race exchange: ticks %d, mean spread %.4f, raw spread %.4f, cost mean %.1f us worst %.1f us, best power by distance bin%s",
        ticks, SPREAD_SCALE * meanSpread, meanSpread, ticks == 0 ? 0.0 : (double) costTotal / 1000.0 / (double) ticks, worstCost / 1000.0, HitProbabilityModel.describeBins()));
  }
}
