/*
 * Turns bump fire's best gain into a danger for candidates it flags; update() must run each turn
 * before the planner scores.
 */
package app.movement;

/**
 * Adds the current bump fire gain as a danger to candidates whose path {@link BumpFire} flags.
 */
public final class HiddenDanger implements Contributor
{

  private double dangerLevel;

  @Override
  public String name()
  {
    return "hidden";
  }

  /** Refreshes the danger level; called once each turn. */
  void update()
  {
    // Zero unless bump fire reports a positive bump index.
    dangerLevel = BumpFire.bumpIndex() > 0 ? BumpFire.bestGain() : 0;
  }

  @Override
  public double value(Candidate candidate, Surfer situation)
  {
    // Only flagged candidates receive the danger; every other candidate gets 0.
    return dangerLevel > 0 && BumpFire.shouldBump(candidate.wave) ? dangerLevel : 0;
  }
}
