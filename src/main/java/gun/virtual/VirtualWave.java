package gun.virtual;

import app.geometry.Point;
import app.gun.virtual.GunType;

import robocode.Bullet;

/**
 * The wave of one fired bullet and everything needed to score it once it has passed the
 * target: the bearing interval the target covered as the wave crossed it, and the aim offset
 * each gun had when the bullet was fired.
 */
final class VirtualWave
{
	/** Where the gun was when the bullet was fired. */
	Point origin;

	/** Time the bullet was fired. */
	long fireTime;

	/** Bullet speed for time-of-arrival math. */
	double speed;

	/** Bearing from the origin to the target at fire time; all offsets are relative to it. */
	double absoluteBearing;

	/** Maximum escape angle for the bullet speed. */
	double escapeAngle;

	/** Target's lateral direction at fire time. */
	int direction;

	/** The gun that fired this wave, for the hit ledger. */
	GunType gunType;

	/** Guess factor the bullet was fired at. */
	double antiSurferAngle;

	/** The fired bullet, matched against hit and intercept reports. */
	Bullet bullet;

	/** Whether this bullet was already counted as intercepted. */
	boolean intercepted;

	/** Aim offset each gun had at fire time. */
	final double[] gunAngles = new double[VirtualGunManager.gunCount];

	/** Candidate aim offsets and their weights at fire time. */
	double[] sampleAngles;

	/**
	 * Parallel to sampleAngles, index for index.
	 */
	double[] sampleWeights;

	/** Bearing-offset interval the target covered as the wave passed it. */
	double minEscape = Double.POSITIVE_INFINITY;

	/**
	 * Stays below minEscape until a crossing is recorded, so minEscape > maxEscape marks a wave that
	 * never touched the target. scoreWave skips such waves.
	 */
	double maxEscape = Double.NEGATIVE_INFINITY;
}
