/*
 * One of our own bullets modeled as a point moving out from its origin along a fixed angle, kept
 * together with its Bullet so that events can be matched to it. positionAt gives the point at a
 * tick, and draw paints it with a faint ray out to the battlefield edge.
 */
package fnh.a.tracking;

import java.awt.Color;
import java.awt.Graphics2D;

import app.geometry.MathUtil;
import app.geometry.Point;
import robocode.Bullet;

public class BulletWave extends Bullet2
{
    private final Bullet bullet;
    private final double angle;
    private boolean visible = true;

    public BulletWave(Bullet bullet, String ownerName, Point position, double angle, double power, long fireTime)
    {
        super(ownerName, position, power, fireTime);
        this.bullet = bullet;
        this.angle = angle;
    }

    public void draw(Graphics2D g, long time, double width, double height, Color color)
    {
        Point point = positionAt(time);
        double sx=Math.sin(angle);
        double sy=Math.cos(angle);
        // d1 and d2 are the distances along the ray to a vertical and a horizontal edge, with sin
        // giving the x step and cos the y step. Example at (100, 100) with angle 0 in an 800 x 600
        // field: d1 is infinite and d2 = 500, so the ray ends at (100, 600).
        double d1 = sx > 0 ?
                (width - point.getX()) / sx :
                sx < 0 ? -point.getX() / sx :
                        Double.POSITIVE_INFINITY;
        double d2 = sy > 0 ?
                (height - point.getY()) / sy :
                sy < 0 ? -point.getY() / sy :
                        Double.POSITIVE_INFINITY;
        // The nearer edge ends the ray, and the max with 0 keeps a point already past an edge from
        // drawing backwards.
        double d = Math.max(0, Math.min(d1, d2));
        g.setColor(new Color(color.getRed(), color.getGreen(), color.getBlue(), 70));
        g.drawLine((int) point.getX(), (int) point.getY(),
                (int) (point.getX() + d * sx),
                (int) (point.getY() + d * sy));
        g.setColor(color);
        g.fillOval((int) point.getX() - 3, (int) point.getY() - 3, 6, 6);
    }

    public Point positionAt(long time)
    {
        // At or before the fire tick the origin is returned without calling distanceAt.
        if (time <= fireTime)
        {
            return origin;
        }
        return MathUtil.unitVector(angle).scale(distanceAt(time)).plus(origin);
    }


    public double getAngle()
    {
        return angle;
    }

    public Bullet getBullet()
    {
        return bullet;
    }
}
