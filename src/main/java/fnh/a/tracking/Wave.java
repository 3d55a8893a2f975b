/*
 * A snapshot of one bot at one tick. Each movement value is paired with the same value from the
 * snapshot before it, and counters that WaveBuilder chains from wave to wave sit alongside them.
 * The geometry methods turn the movement direction into an absolute bearing and pass it to
 * BoundsIntersector with the field size read from a Targeting. Snapshots are never changed after
 * construction; copies are new Wave objects.
 */
package fnh.a.tracking;

import app.geometry.BoundsIntersector;
import app.geometry.Intercept;
import app.geometry.MathUtil;
import app.geometry.Point;
import fnh.targeting.Targeting;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.Rules;
import robocode.util.Utils;

public class Wave {
  private final String botName;
  /**
   * Package-private so WaveBuilder can read it from the previous wave when it chains values into
   * the next one.
   */
  final Point originPosition;
  private final Point previousOrigin;
  final double heading;
  private final double previousHeading;
  final double velocity;
  private final double previousVelocity;
  final double direction;
  private final double previousDirection;
  private final boolean hitWall, hitRobot;
  final double energy;
  private final double previousEnergy;
  private final double hitPower, gunHeat, firePower;
  final long fireTime;
  private final long previousFireTime;
  /**
   * WaveBuilder resets breakTime to 0 when the absolute velocity drops and turnTime to 0 when the
   * direction sign flips. Otherwise each grows by the ticks since the previous wave. With no
   * previous wave, both start at fireTime.
   */
  final long breakTime, turnTime;
  /**
   * Exponential average with factor 0.9 per elapsed tick. From a previous smoothed value of 8, a
   * velocity of 0 and a gap of 2 ticks, it gives 0.81*8 = 6.48.
   */
  final double smoothedVelocity;
  /**
   * Ticks since the bot last fired with positive power. It is 0 on a firing wave, starts at 1000
   * when no previous wave exists, and then grows by the tick gap.
   */
  final long flightTime;
  final double lastFirePower;
  /**
   * Counted like flightTime, but a shot marked hidden does not reset it, and the matching power
   * below does not change on such a shot.
   */
  final long timeSinceVisibleFire;
  final double lastVisibleFirePower;

  /**
   * Copies every field. The Point fields refer to the same objects as in the source wave.
   */
  public Wave(Wave wave) {
    this.botName = wave.botName;
    this.originPosition = wave.originPosition;
    this.previousOrigin = wave.previousOrigin;
    this.heading = wave.heading;
    this.previousHeading = wave.previousHeading;
    this.velocity = wave.velocity;
    this.previousVelocity = wave.previousVelocity;
    this.direction = wave.direction;
    this.previousDirection = wave.previousDirection;
    this.hitWall = wave.hitWall;
    this.hitRobot = wave.hitRobot;
    this.energy = wave.energy;
    this.previousEnergy = wave.previousEnergy;
    this.hitPower = wave.hitPower;
    this.gunHeat = wave.gunHeat;
    this.firePower = wave.firePower;
    this.fireTime = wave.fireTime;
    this.previousFireTime = wave.previousFireTime;
    this.breakTime = wave.breakTime;
    this.turnTime = wave.turnTime;
    this.smoothedVelocity = wave.smoothedVelocity;
    this.flightTime = wave.flightTime;
    this.lastFirePower = wave.lastFirePower;
    this.timeSinceVisibleFire = wave.timeSinceVisibleFire;
    this.lastVisibleFirePower = wave.lastVisibleFirePower;
  }

  /**
   * WaveBuilder.build passes these arguments by position. Swapping two parameters of the same type
   * would still compile but would mix up the values.
   */
  Wave(final String botName,
      final Point originPosition,
      final Point previousOrigin,
      final double heading,
      final double previousHeading,
      final double velocity,
      final double previousVelocity,
      final double direction,
      final double previousDirection,
      final boolean hitWall,
      final boolean hitRobot,
      final double energy,
      final double previousEnergy,
      final double hitPower,
      final double gunHeat,
      final double firePower,
      final long fireTime,
      final long previousFireTime,
      final long breakTime,
      final long turnTime,
      final double smoothedVelocity,
      final long flightTime,
      final double lastFirePower,
      final long timeSinceVisibleFire,
      final double lastVisibleFirePower) {
    super();
    this.botName = botName;
    this.originPosition = originPosition;
    this.previousOrigin = previousOrigin;
    this.heading = heading;
    this.previousHeading = previousHeading;
    this.velocity = velocity;
    this.previousVelocity = previousVelocity;
    this.direction = direction;
    this.previousDirection = previousDirection;
    this.hitWall = hitWall;
    this.hitRobot = hitRobot;
    this.energy = energy;
    this.previousEnergy = previousEnergy;
    this.hitPower = hitPower;
    this.gunHeat = gunHeat;
    this.firePower = firePower;
    this.fireTime = fireTime;
    this.previousFireTime = previousFireTime;
    this.breakTime = breakTime;
    this.turnTime = turnTime;
    this.smoothedVelocity = smoothedVelocity;
    this.flightTime = flightTime;
    this.lastFirePower = lastFirePower;
    this.timeSinceVisibleFire = timeSinceVisibleFire;
    this.lastVisibleFirePower = lastVisibleFirePower;
  }

  public String getName() {
    return botName;
  }

  public Point getOrigin() {
    return originPosition;
  }

  public Point getPreviousOrigin() {
    return previousOrigin;
  }

  public double getHeading() {
    return heading;
  }

  public double getPreviousHeading() {
    return previousHeading;
  }

  public double getAbsoluteBearing() {
    // The facing heading is turned by π when moving backward. Heading 0.5 with direction -1 gives
    // 0.5 + π. The result is not normalised.
    return getDirection() < 0 ? getHeading() + Math.PI : getHeading();
  }

  public double getOffset() {
    // Turn since the previous wave, wrapped into [-π, π). A heading of 0.1 after 6.2 gives -6.1,
    // which wraps to about +0.18, a small left turn rather than a near-full circle.
    return Utils.normalRelativeAngle(heading - getPreviousHeading());
  }

  public double getVelocity() {
    return velocity;
  }

  public double velocityDelta() {
    // Negative when the bot slows while moving forward.
    return velocity - previousVelocity;
  }

  public double getDirection() {
    return direction;
  }

  public boolean hasHitWall() {
    return hitWall;
  }

  public boolean hasHitRobot() {
    return hitRobot;
  }

  public double getEnergy() {
    return energy;
  }

  public double getGunHeat() {
    return gunHeat;
  }

  public long getFireTime() {
    return fireTime;
  }

  public long getPreviousFireTime() {
    return previousFireTime;
  }

  public long getBreakTime() {
    return breakTime;
  }

  public long getFlightTime() {
    return flightTime;
  }

  public double getLastFirePower() {
    return lastFirePower;
  }

  public long getTimeSinceVisibleFire() {
    return timeSinceVisibleFire;
  }

  public double getLastVisibleFirePower() {
    return lastVisibleFirePower;
  }

  public double maxTurnRate() {
    // Robocode's turn limit falls as speed rises. At velocity 8 it allows 10 - 0.75*8 = 4 degrees,
    // returned in radians.
    return Rules.getTurnRateRadians(velocity);
  }

  public double directWallDistance(final Targeting enemyTracker) {
    // Distance from the origin to the field edge along the current movement direction.
    return directIntercept(enemyTracker).getDistance();
  }

  public double reverseWallDistance(final Targeting enemyTracker) {
    return reverseIntercept(enemyTracker).getDistance();
  }

  /**
   * Both arc variants start from the origin, the absolute bearing and the target point. They
   * differ only in the boolean passed to circleArcIntersection.
   */
  public Intercept interceptCounterclockwise(final Targeting enemyTracker, final Point targetPoint) {
    return BoundsIntersector.circleArcIntersection(originPosition, targetPoint, getAbsoluteBearing(), false,
        enemyTracker.getFieldWidth(), enemyTracker.getFieldHeight());
  }

  public Intercept interceptClockwise(final Targeting enemyTracker, final Point targetPoint) {
    return BoundsIntersector.circleArcIntersection(originPosition, targetPoint, getAbsoluteBearing(), true,
        enemyTracker.getFieldWidth(), enemyTracker.getFieldHeight());
  }

  public Intercept directIntercept(final Targeting enemyTracker) {
    // Casts a ray from the origin along the absolute bearing to where it leaves the field
    // rectangle.
    return BoundsIntersector.rayToBoxExit(originPosition, getAbsoluteBearing(), enemyTracker.getFieldWidth(),
        enemyTracker.getFieldHeight());
  }

  public Intercept reverseIntercept(final Targeting enemyTracker) {
    // Adding π casts the opposite ray, giving the distance to the edge behind the bot.
    return BoundsIntersector.rayToBoxExit(originPosition, getAbsoluteBearing() + Math.PI, enemyTracker.getFieldWidth(),
        enemyTracker.getFieldHeight());
  }

  public void draw(Graphics2D g) {
    g.setColor(new Color(1.0f, 0f, 0f, 0.1f));
    // 40×40 square centred on the origin, since the corner is offset by 20 in both axes.
    g.fillRect((int) originPosition.getX() - 20, (int) originPosition.getY() - 20, 40, 40);
    // End point of a 40-unit line from the origin along the absolute bearing.
    Point heading_ = MathUtil.unitVector(getAbsoluteBearing()).scale(40.0).plus(originPosition);
    g.drawLine((int) originPosition.getX(), (int) originPosition.getY(), (int) heading_.getX(), (int) heading_.getY());
  }
  
  public Wave copy() {
    return new Wave(this);
  }

  @Override
  public Object clone() {
    return this.copy();
  }
  
}
