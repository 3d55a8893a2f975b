/*
 * Holds one bullet we fired, together with the predicted hit chance, power and distance passed to
 * GunStats.addShot. It also holds powerOk, computed once at construction from
 * BumpFire.canBump(power), which decides in GunStats whether outcomes feed the hit-rate model.
 */
package fnh.gun.stats;

import app.movement.BumpFire;

import java.util.Objects;

import robocode.Bullet;

final class Shot {
	final Bullet bullet;
	final double pHit;
	final double power;
	final double distance;
	final boolean powerOk;

	Shot(final Bullet bullet, final double pHit, final double power,
			final double distance) {
		this.bullet = bullet;
		this.pHit = pHit;
		this.power = power;
		this.distance = distance;
		this.powerOk = BumpFire.canBump(power);
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Shot)) {
			return false;
		}
		final Shot other = (Shot) o;
		// powerOk is left out of equality and hashing; it is derived from power, which is
		// compared.
		return Objects.equals(bullet, other.bullet)
				&& Double.compare(pHit, other.pHit) == 0
				&& Double.compare(power, other.power) == 0
				&& Double.compare(distance, other.distance) == 0;
	}

	@Override
	public int hashCode() {
		int result = Objects.hashCode(bullet);
		result = 31 * result + Double.hashCode(pHit);
		result = 31 * result + Double.hashCode(power);
		return 31 * result + Double.hashCode(distance);
	}

	@Override
	public String toString() {
		return "Shot[bullet=" + bullet + ", pHit=" + pHit + ", power=" + power
				+ ", distance=" + distance + "]";
	}
}
