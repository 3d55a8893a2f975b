package fnh.a.tracking;

import app.geometry.Point;

/**
 * Unset fields keep the defaults below. A previous wave chains the counters and the last fire
 * power from one wave to the next.
 */
public class WaveBuilder {

  private String botName;
  private Point originPosition;
  private Wave previousWave;
  private double heading = 0.0, velocity = 0.0, direction = 1.0, gain = 1.0;
  private boolean hitWall = false, hitRobot = false;
  private double energy = 100.0, hitPower = 0.0, gunHeat = 3, firePower = 0.0;
  private long fireTime = 0;
  private boolean hidden = false;

  public WaveBuilder() {

  }

  public WaveBuilder withName(String botName) {
    this.botName = botName;
    return this;
  }

  public WaveBuilder setOrigin(Point originPosition) {
    this.originPosition = originPosition;
    return this;
  }

  public WaveBuilder setPrevious(Wave previousWave) {
    this.previousWave = previousWave;
    return this;
  }

  public WaveBuilder setHeading(double heading) {
    this.heading = heading;
    return this;
  }

  /**
   * Zero velocity keeps the last direction, so a stopped bot still remembers which way it was
   * going; the initial direction is 1.
   */
  public WaveBuilder setVelocity(double velocity) {
    this.velocity = velocity;
    if (velocity != 0)
      this.direction = Math.signum(velocity);
    return this;
  }

  public WaveBuilder setHitWall(boolean hitWall) {
    this.hitWall = hitWall;
    return this;
  }

  public WaveBuilder setHitRobot(boolean hitRobot) {
    this.hitRobot = hitRobot;
    return this;
  }

  public WaveBuilder setEnergy(double energy) {
    this.energy = energy;
    return this;
  }

  public WaveBuilder setHitPower(double hitPower) {
    this.hitPower = hitPower;
    return this;
  }

  public WaveBuilder setGunHeat(double gunHeat) {
    this.gunHeat = gunHeat;
    return this;
  }

  public WaveBuilder setFirePower(double firePower) {
    this.firePower = firePower;
    return this;
  }

  public WaveBuilder setTime(long fireTime) {
    this.fireTime = fireTime;
    return this;
  }

  /**
   * Sets the fire power; a hidden shot (one the enemy cannot read from our energy, as in
   * FeatureBuilder.applyFireState) leaves the visible-fire time and power running on.
   */
  public WaveBuilder recordShot(double power, boolean hidden) {
    this.hidden = hidden;
    return setFirePower(power);
  }

  /**
   * With no previous wave, every previous* value equals the current one, so deltas are zero, and
   * the previous fire time is 0. The last fire power is firePower when positive, otherwise
   * inherited, starting at 1.1.
   */
  public Wave build() {
    return new Wave(botName, originPosition, previousWave == null ? originPosition : previousWave.originPosition,
        heading, previousWave == null ? heading : previousWave.heading,
        velocity, previousWave == null ? velocity : previousWave.velocity,
        direction, previousWave == null ? direction : previousWave.direction,
        hitWall, hitRobot, 
        energy, previousWave == null ? energy : previousWave.energy,
        hitPower, gunHeat, firePower, fireTime, previousWave == null ? 0 : previousWave.fireTime,
        computeBreakTime(), computeTurnTime(), computeSmoothedVelocity(), computeFlightTime(),
        firePower > 0.0 ? firePower : previousWave == null ? 1.1 : previousWave.lastFirePower,
        computeTimeSinceVisibleFire(),
        firePower > 0.0 && !hidden ? firePower : previousWave == null ? 1.1 : previousWave.lastVisibleFirePower);
  }

  public Object getName() {
    return botName;
  }

  public Point getOrigin() {
    return originPosition;
  }

  public double getVelocity() {
    return velocity;
  }

  public double getEnergy() {
    return energy;
  }

  public double getGunHeat() {
    return gunHeat;
  }

  /**
   * A shot this turn means no flight time. Otherwise it starts at 1000 and grows by the ticks since
   * the previous wave, with a negative gap counted as 0.
   */
  private long computeFlightTime() {
    if (firePower > 0.0) {
      return 0;
    } else if (previousWave == null) {
      return 1000;
    } else
      return previousWave.flightTime + Math.max(0, fireTime - previousWave.fireTime);
  }

  /**
   * Like the flight time, but only a visible shot resets it.
   */
  private long computeTimeSinceVisibleFire() {
    if (firePower > 0.0 && !hidden) {
      return 0;
    } else if (previousWave == null) {
      return 1000;
    } else
      return previousWave.timeSinceVisibleFire + Math.max(0, fireTime - previousWave.fireTime);
  }

  /**
   * Resets to 0 on a change of direction; the first wave starts at its own fire time.
   */
  private long computeTurnTime() {
    if (previousWave == null) {
      return fireTime;
    } else if (this.direction != previousWave.direction) {
      return 0;
    } else
      return previousWave.turnTime + Math.max(0, fireTime - previousWave.fireTime);
  }

  /**
   * Exponential smoothing at 0.9 per tick. A 2-tick gap gives 0.81 * old + 0.19 * new; a gap of 0
   * or less counts as 1 tick.
   */
  private double computeSmoothedVelocity() {
    if (previousWave == null) {
      return velocity;
    }
    double t = 0.9, delta = Math.pow(t, Math.max(1, fireTime - previousWave.fireTime));
    return (delta * previousWave.smoothedVelocity) + ((1 - delta) * this.velocity);
  }

  /**
   * Resets to 0 whenever speed magnitude drops, otherwise adds the elapsed ticks.
   */
  private long computeBreakTime() {
    if (previousWave == null) {
      return fireTime;
    }
    if (Math.abs(this.velocity) < Math.abs(previousWave.velocity)) {
      return 0;
    } else
      return previousWave.breakTime + Math.max(0, fireTime - previousWave.fireTime);
  }

}
