/*
 * A rated intercept shot, as the movement's Gunner plans it against one enemy wave: the gun
 * heading and power that meet the wave's bullet, the shot's value, the wave itself as tag, the
 * tick by which the shot must meet it, and whether we stand still behind it. BulletQuery.plan
 * weighs it against a normal shot.
 */
package fnh.gun.stats;

public final class Rating {
	public final double angle;
	public final double power;
	public final double value;
	public final Object tag;
	public final long deadline;
	public final boolean shielding;
	/** Risk of the intercept; no planner rates it, so it stays NaN. */
	public double risk = Double.NaN;

	public Rating(final double angle, final double power, final double value, final Object tag,
			final long deadline, final boolean shielding) {
		this.angle = angle;
		this.power = power;
		this.value = value;
		this.tag = tag;
		this.deadline = deadline;
		this.shielding = shielding;
	}
}
