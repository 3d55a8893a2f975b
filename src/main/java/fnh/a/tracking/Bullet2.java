/*
 * Holds one fired shot's owner, origin, power and fire tick, and derives from the Robocode bullet
 * speed how far its front has travelled at any tick. wouldHit compares a point's distance from the
 * origin with that radius, and draw paints the front as circles.
 */
package fnh.a.tracking;

import app.geometry.Point;

import java.awt.Color;
import java.awt.Graphics2D;

import robocode.Rules;

public class Bullet2 {
  protected String ownerName;
  protected Point origin;
  protected double power;
  protected long fireTime;
  
  public Bullet2(final String ownerName, final Point origin, final double power, final long fireTime) {
    this.ownerName = ownerName;
    this.origin = origin;
    this.power = power;
    this.fireTime = fireTime;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public Point getOrigin() {
    return origin;
  }

  public double getPower() {
    return power;
  }

  public long getFireTime() {
    return fireTime;
  }
  
  public double speed() {
    return Rules.getBulletSpeed(power);
  }
  
  public double distanceAt(final long nowTime) {
    // Radius is speed times ticks since firing. For power 3 the speed is 20 - 3*3 = 11, so four
    // ticks after firing the radius is 44. Before the fire tick the result is negative.
    return  speed() * (nowTime - this.fireTime);
  }
  
  public boolean wouldHit(final Point point, final long forTime) {
    // True when the point lies within a band of 20 units on either side of the front's circle at
    // forTime.
    return Math.abs(this.origin.distanceTo(point) - distanceAt(forTime)) < 20;
  }
  
  public void draw(Graphics2D g2, long nowTime) {
    // At or before the fire tick the radius would be zero or negative, so there is nothing to
    // draw.
    if (nowTime <= fireTime)
      return;
    g2.setColor(new Color(1.0f, 1.0f, 0f, 0.2f));
    // Drawing the previous tick's circle as well shows the ring the front swept through during
    // this tick.
    int distanceLastTurn = (int)distanceAt(nowTime - 1);
    g2.drawOval((int)origin.getX() - distanceLastTurn, (int)origin.getY() - distanceLastTurn, distanceLastTurn*2, distanceLastTurn*2);
    int distanceNow = (int)distanceAt(nowTime);
    g2.drawOval((int)origin.getX() - distanceNow, (int)origin.getY() - distanceNow, distanceNow*2, distanceNow*2);    
  }
}
