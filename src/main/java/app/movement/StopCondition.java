/*
 * Ends a simulated drive segment when its test on the robot state holds; the factories below build
 * the tests from fixed arguments.
 */
package app.movement;

/**
 * A condition on the simulated robot state that ends a driven segment.
 */
public interface StopCondition
{

  /**
   * Half the diagonal of a 36-px robot, about 25.46 px.
   */
  double diagonal = 18d * Math.sqrt(2);

  StopCondition NEVER = state -> false;

  boolean isDone(RobotState state);

  /** Done once the given tick is reached. */
  static StopCondition untilTick(long endTime)
  {
    // Done from endTime onward, not only at that exact tick.
    return state -> state.time >= endTime;
  }

  /** Done at the deadline or once within the given range of the point. */
  static StopCondition untilNear(double sourceX, double sourceY, double range, long hardEndTime)
  {
    // The deadline ends the segment even if the point is never reached.
    return state -> state.time >= hardEndTime || state.distanceTo(sourceX, sourceY) <= range;
  }

  /**
   * Done once a bullet fired from the point at the given time has travelled further than the robot's distance
   * from the point plus {@link #diagonal}.
   */
  static StopCondition untilOutrun(double sourceX, double sourceY, long fireTime, double bulletSpeed)
  {
    // With a bullet speed of 11 and 10 ticks gone, the bullet has covered 110 px; at 80 px from
    // the source, 110 > 80 + 25.46, so the condition is done.
    return state -> bulletSpeed * (state.time - fireTime) > state.distanceTo(sourceX, sourceY) + diagonal;
  }

}
