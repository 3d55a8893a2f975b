/*
 * Turns towards a fixed point by the smaller angle and sets a signed distance, so the robot drives
 * forwards or in reverse, whichever needs less turning.
 */
package app.movement;

import robocode.util.Utils;

/**
 * Drives straight towards a fixed point, backwards if the point is behind; used for ramming.
 */
public final class GoToDrive implements Driver
{

  private final double x;
  private final double y;
  private final double maxVelocity;

  public GoToDrive(double x, double y, double maxVelocity)
  {
    this.x = x;
    this.y = y;
    this.maxVelocity = maxVelocity;
  }

  public double getX()
  {
    return x;
  }

  public double getY()
  {
    return y;
  }

  @Override
  public void drive(RobotState state, MoveCommand out)
  {
    double dx = x - state.x;
    double dy = y - state.y;
    double distance = Math.sqrt(dx * dx + dy * dy);
    if (distance == 0)
    {
      // Already at the point: no turn and no distance.
      out.set(0, 0, maxVelocity);
      return;
    }
    // atan2(dx, dy) gives the platform heading convention: zero to the north, growing clockwise.
    double bearing = Utils.normalRelativeAngle(StrictMath.atan2(dx, dy) - state.heading);
    double turn = bearing;
    // A point behind is approached backwards: the turn is folded into the front half and the cosine of the
    // bearing makes the distance negative.
    if (turn > Math.PI / 2)
    {
      // A bearing of 3π/4 becomes a turn of −π/4, and its cosine is negative, so the robot drives
      // in reverse towards the point.
      turn -= Math.PI;
    }
    else if (turn < -Math.PI / 2)
    {
      turn += Math.PI;
    }
    out.set(turn, Math.cos(bearing) * distance, maxVelocity);
  }

  @Override
  public String toString()
  {
    return String.format("GoTo(%.0f, %.0f)", x, y);
  }
}
