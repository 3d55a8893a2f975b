package app.gun.virtual;

import app.geometry.Point;

import robocode.Bullet;

/**
 * The wave of one fired bullet and everything needed to score it once it has passed the
 * target: the bearing interval the target covered as the wave crossed it, and the aim offset
 * each gun had when the bullet was fired.
 */
final class Wave
{
	/** Where the gun was when the bullet was fired. */
	Point origin;

	/** Time the bullet was fired. */
	long fireTime;

	/** Bullet speed for time-of-arrival math. */
	double speed;

	/** Bearing from the origin to the target at fire time; all offsets are relative to it. */
	double bearing;

	/** Maximum escape angle for the bullet speed. */
	double escapeAngle;

	/** Target's lateral direction at fire time. */
	int distanceBin;

	/** The gun that fired this wave, for the hit ledger. */
	GunType gunType;

	/** Guess factor the bullet was fired at. */
	double guessFactor;

	/** The fired bullet, matched against hit and intercept reports. */
	Bullet bullet;

	/** Whether this bullet was already counted as intercepted. */
	boolean intercepted;

	/** Aim offset each gun had at fire time. */
	final double[] gunAngles = new double[VirtualGunSet.gunCount];

	/** Candidate aim offsets and their weights at fire time. */
	double[] angles;

	/**
	 * Parallel to angles, index for index.
	 */
	double[] weights;

	/** Bearing-offset interval the target covered as the wave passed it. */
	double minAngle = Double.POSITIVE_INFINITY;

	/**
	 * Stays below minAngle until a crossing is recorded, so minAngle > maxAngle marks a wave that
	 * never touched the target. recordWave skips such waves.
	 */
	double maxAngle = Double.NEGATIVE_INFINITY;
}
