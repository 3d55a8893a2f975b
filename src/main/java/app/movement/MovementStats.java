/*
 * Plain counters that MovementController fills over the whole battle; printReport turns them into
 * summary lines, each logged only when Logger.enabled is set.
 */
package app.movement;

import fnh.mega.diagnostics.Logger;

/**
 * Movement counters across the whole battle, printed by {@link MovementController#onBattleEnd()}.
 */
final class MovementStats
{

  /**
   * Ticks on which the tick counter reported the gun as not armed.
   */
  long disabledTicks;
  /**
   * Sum of the clamped smoothed offsets, divided by pursuitTicks for the printed mean.
   */
  double pursuitSum;
  long pursuitTicks;
  long pursuitAboveOne;
  long movementChecks;
  /**
   * Counts one-turn prediction failures; pathMissed counts committed-path failures separately.
   */
  long exactMissed;
  long pathChecks;
  long pathMissed;
  long excusedTicks;
  double maxError;
  long wallHits;
  double wallDamage;
  long reversals;
  long turnCount;
  /**
   * Holds nanoseconds and is divided by 1e3 when printed.
   */
  long driverMicros;
  long worstTurnMicros;

  void printReport(Logger log)
  {
    if (Logger.enabled)
    {
      log.debug(String.format(
          "Movement check: %d/%d ticks exact, path %d/%d exact, %d excused (collisions, skipped turns, disabled), max error %.3g",
          movementChecks - exactMissed, movementChecks,
          pathChecks - pathMissed, pathChecks, excusedTicks, maxError));
    }
    // Floored at 1 so the per-tick candidate rate never divides by zero.
    double planTicks = Math.max(1L, Planner.STATS.ticks);
    if (Logger.enabled)
    {
      log.debug(String.format(
          "Movement behaviour: %d wall hits (%.1f damage), %d reversals, %d winner switches (%d beaten while committed), %.1f candidates/tick; driver %.1f µs/turn mean, %.1f µs worst, %.3f µs per simulated tick",
          wallHits, wallDamage, reversals, Planner.STATS.switches, Planner.STATS.reversals,
          Planner.STATS.candidates / planTicks,
          turnCount == 0 ? 0 : driverMicros / 1e3 / turnCount,
          worstTurnMicros / 1e3,
          Planner.STATS.expensiveTerms == 0 ? 0 : driverMicros / 1e3 / Planner.STATS.expensiveTerms));
    }
    if (Logger.enabled)
    {
      log.debug(String.format("Pursuit: mean %.2f px/tick, above 1 on %d of %d ticks",
          pursuitTicks == 0 ? 0 : pursuitSum / pursuitTicks, pursuitAboveOne, pursuitTicks));
    }
    if (Logger.enabled)
    {
      log.debug("Planner budget: " + Planner.STATS.summary()
          + "; ticks unable to fire " + disabledTicks);
    }
  }
}
