/*
 * Immutable record of one fired bullet with the predicted hit probability, power and distance at
 * firing, as kept in GunReliability's pending list. equals and hashCode cover all four fields and
 * compare doubles with Double.compare, so NaN equals NaN and 0.0 differs from -0.0. GunReliability
 * itself matches shots by bullet alone.
 */
package fnh.a.gunstats;

import java.util.Objects;

import robocode.Bullet;

final class Shot
{
    final Bullet bullet;
    final double pHit;
    final double power;
    final double distance;

    Shot(Bullet bullet, double pHit, double power, double distance)
    {
        this.bullet = bullet;
        this.pHit = pHit;
        this.power = power;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Shot))
        {
            return false;
        }
        Shot other = (Shot) o;
        return Objects.equals(bullet, other.bullet) && Double.compare(pHit, other.pHit) == 0
                && Double.compare(power, other.power) == 0 && Double.compare(distance, other.distance) == 0;
    }

    @Override
    public int hashCode()
    {
        return 31 * (31 * (31 * Objects.hashCode(bullet) + Double.hashCode(pHit)) + Double.hashCode(power))
                + Double.hashCode(distance);
    }

    @Override
    public String toString()
    {
        return "Shot[bullet=" + bullet + ", pHit=" + pHit + ", power=" + power + ", distance=" + distance + "]";
    }
}
