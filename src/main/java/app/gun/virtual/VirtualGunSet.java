package app.gun.virtual;

import fnh.mega.diagnostics.Logger;
import fnh.mega.enemy.EnemyState;
import app.geometry.AngleMath;
import app.geometry.MathUtil;
import app.geometry.Point;
import aim.gun.AimSolution;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.Rules;
import robocode.util.Utils;

/**
 * A set of {@link GunType virtual guns}: each computes the aim it would fire, one of them
 * actually fires, and every wave is scored against every gun's aim once it has passed the
 * target. Scores and intercept counts decide which gun is used.
 */
public final class VirtualGunSet
{
	/** Recently fired waves still eligible to collect hits. */
	private static final int maxRecentWaves = 60;

	/** Per-gun intercept rates are smoothed toward the overall rate with this many pseudo-shots. */
	private static final double hitRateSmoothing = 200.0;

	/** The gun set, indexed by GunType ordinal. */
	static final int gunCount = GunType.all().length;

	/** Half-diagonal of a robot's bounding box. */
	private static final double hitMargin = 18.0 * Math.sqrt(2);

	/**
	 * Fed only by onBulletHit; drives the ANTI_SURFER aim.
	 */
	private final GuessFactorBins bins = new GuessFactorBins();

	/** Decay per scored wave, a half-life of 150 waves. */
	private final double decay = Math.pow(0.5, 1.0 / 150.0);

	/**
	 * Offsets relative to bearing, indexed by ordinal. The RANDOM entry is never drawn from here.
	 */
	private final double[] gunOffsets = new double[gunCount];

	/**
	 * Set by prepareWave, cleared by reset and disarm. While false, onFire opens no wave.
	 */
	private boolean ready;

	// Geometry of the bullet being prepared.

	private Point origin;

	private double bearing;

	private double maxEscapeAngle;

	private double bulletSpeed;

	/** Target's lateral direction at aim time. */
	private int distanceFilter = 1;

	/**
	 * Resized only when the candidate count changes. onFire clones this and weights, so waves
	 * never share them with later aims.
	 */
	private double[] relativeAngles;

	private double[] weights;

	// Rolling memory of the target's recent velocities.

	private final double[] energyHistory = new double[16];

	/**
	 * The ring saturates at 16 entries; historyIndex is the next slot to overwrite.
	 */
	private int historySize;

	private int historyIndex;

	/**
	 * Waves still crossing or approaching the target; removed once scored.
	 */
	private final List activeWaves = new ArrayList();

	/**
	 * The last maxRecentWaves fired waves, kept after scoring so late hit reports still find their
	 * wave. A wave can be in both lists.
	 */
	private final ArrayDeque recentWaves = new ArrayDeque();

	// Per-gun score statistics over all scored waves.

	private long waveCount;

	private final double[] scoreSums = new double[gunCount];

	// Decayed counterparts of scoreSums.

	private final double[] decayedScores = new double[gunCount];

	/**
	 * diffSums[i][j] equals -diffSums[j][i]; the diagonal stays zero.
	 */
	private final double[][] diffSums = new double[gunCount][gunCount];

	// Sums of squared pairwise score differences.

	private final double[][] diffSquaredSums = new double[gunCount][gunCount];

	/** Decayed wave count, the normalizer of decayedScores. */
	private double decayedWeight;

	/**
	 * Counted at fire time, including waves that are never scored.
	 */
	private final long[] firedCounts = new long[gunCount];

	// Second moments behind the standard error of score differences.

	private final double[] squaredScoreSums = new double[gunCount];

	/**
	 * Symmetric; used for the covariance term in advantage.
	 */
	private final double[][] pairSums = new double[gunCount][gunCount];

	// Intercepted-bullet counts per gun.
	private final long[] hitCounts = new long[gunCount];

	private long totalHits;

	/**
	 * Score sums, fired and hit counts and the anti-surfer bins are kept across resets.
	 */
	public void reset()
	{
		activeWaves.clear();
		recentWaves.clear();
		historySize = 0;
		historyIndex = 0;
		ready = false;
	}

	/**
	 * Records the target's velocity and widens each passing wave's covered bearing interval;
	 * waves that are fully past the target are scored and dropped.
	 */
	public void update(EnemyState enemyWave)
	{
		energyHistory[historyIndex] = enemyWave.getVelocity();
		historyIndex = (historyIndex + 1) % energyHistory.length;
		historySize = Math.min(energyHistory.length, historySize + 1);

		long time = enemyWave.getFireTime();
		Point attackerPosition = enemyWave.getOriginPosition();
		for (Iterator it = activeWaves.iterator(); it.hasNext();)
		{
			Wave wave = (Wave) it.next();
			// Distance the front has covered by this tick and by the previous one. Example: speed
			// 14 after 10 ticks gives 140 and 126.
			double radius = wave.speed * (time - wave.fireTime);
			double lastRadius = radius - wave.speed;
			double waveDistance = wave.origin.distanceTo(attackerPosition);

			// The wave has fully passed the target's body.
			if (lastRadius > waveDistance + hitMargin)
			{
				// Scored only once the previous radius is beyond the far edge, so no later tick
				// could still widen the interval.
				recordWave(wave);
				it.remove();
				continue;
			}
			// The wave has not reached the target's body yet.
			if (radius < waveDistance - hitMargin)
				continue;

			// Sample points along the target's bounding box and record the bearing offsets of
			// those the wave crossed this tick.
			double reach = 18.0;
			// Eight points per side of the 36x36 box, each side starting at a different corner.
			// All four corners are sampled exactly once: side 0 runs x -18 to +13.5 along the
			// bottom.
			for (int corner = 0; corner < 4; corner++)
			{
				for (int step = 0; step < 8; step++)
				{
					double across = -reach + 2.0 * reach * step / 8;
					double x = attackerPosition.getX()
							+ (corner == 0 ? across : corner == 1 ? reach : corner == 2 ? -across : -reach);
					double y = attackerPosition.getY()
							+ (corner == 0 ? -reach : corner == 1 ? across : corner == 2 ? reach : -across);
					double distance = Math.hypot(x - wave.origin.getX(), y - wave.origin.getY());
					// Half-open ring (lastRadius, radius], so a point exactly on a tick boundary
					// is counted by only one tick.
					if (distance <= lastRadius || distance > radius)
						continue;
					double bearingNow = MathUtil.angleBetween(wave.origin, new Point(x, y));
					// Normalized so it compares directly with the fire-time offsets in the wave.
					double observation = Utils.normalRelativeAngle(bearingNow - wave.bearing);
					wave.minAngle = Math.min(wave.minAngle, observation);
					wave.maxAngle = Math.max(wave.maxAngle, observation);
				}
			}
		}
	}

	/**
	 * Computes each gun's aim offset, relative to the bearing to the target, for the bullet
	 * about to be fired: the drawn and the peak candidate, head-on, linear, circular, linear
	 * at the averaged velocity, and the anti-surfer pick.
	 */
	public void prepareWave(AimSolution predictions, int wavePick, Point fromPoint,
			EnemyState enemyWave, double power, long currentTime, double battleFieldWidth,
			double battleFieldHeight)
	{
		origin = fromPoint;
		bulletSpeed = Rules.getBulletSpeed(power);
		bearing = MathUtil.angleBetween(origin, enemyWave.getOriginPosition());
		maxEscapeAngle = AngleMath.asinOfRatio(bulletSpeed);
		// The previous direction is passed as the fallback for this tick.
		distanceFilter = AngleMath.signOrDefault(
				AngleMath.scaledSin(enemyWave.getVelocity(), enemyWave.getHeading() - bearing),
				distanceFilter);

		int candidates = predictions.angles.length;
		if (relativeAngles == null || relativeAngles.length != candidates)
		{
			relativeAngles = new double[candidates];
			weights = new double[candidates];
		}
		for (int i = 0; i < candidates; i++)
		{
			relativeAngles[i] = Utils.normalRelativeAngle(predictions.angles[i] - bearing);
			weights[i] = predictions.weights[i];
		}

		gunOffsets[GunType.RANDOM.ordinal()] = 0.0; // Placeholder: aimAngle draws the offset.
		gunOffsets[GunType.DRAWN.ordinal()] = relativeAngles[wavePick];
		gunOffsets[GunType.PEAK.ordinal()] = relativeAngles[predictions.peakIndex];
		gunOffsets[GunType.HEAD_ON.ordinal()] = 0.0;
		// Heading change per tick. The gap is floored at 1 to avoid dividing by zero; 0.3 over 3
		// ticks gives 0.1.
		double lastHeadlingChange = enemyWave.getHeadingOffset()
				/ Math.max(1L, enemyWave.getFireTime() - enemyWave.getPreviousFireTime());
		gunOffsets[GunType.LINEAR.ordinal()] = predictFireAngle(
				enemyWave, enemyWave.getVelocity(), 0.0, currentTime, battleFieldWidth,
				battleFieldHeight);
		gunOffsets[GunType.CIRCULAR.ordinal()] = predictFireAngle(
				enemyWave, enemyWave.getVelocity(), lastHeadlingChange, currentTime,
				battleFieldWidth, battleFieldHeight);
		gunOffsets[GunType.AVERAGED_LINEAR.ordinal()] = predictFireAngle(
				enemyWave, averageEnergy(enemyWave), 0.0, currentTime, battleFieldWidth,
				battleFieldHeight);
		// Falls back to peakIndex, so ANTI_SURFER aims like PEAK until the first hit is recorded.
		gunOffsets[GunType.ANTI_SURFER.ordinal()] = relativeAngles[bins.selectBestIndex(
				relativeAngles, weights, predictions.peakIndex, maxEscapeAngle, distanceFilter)];
		ready = true;
	}

	/**
	 * Absolute aim bearing for a gun. RANDOM maps the given uniform value onto the whole
	 * escape-angle range.
	 */
	public double aimAngle(GunType gun, double random01)
	{
		// random01 in [0, 1] spans the whole range; 0.75 gives half the escape angle on the
		// positive side.
		double offset = gun == GunType.RANDOM
				? (2.0 * random01 - 1.0) * maxEscapeAngle
				: gunOffsets[gun.ordinal()];
		return Utils.normalRelativeAngle(bearing + offset);
	}

	/** Weight of the candidate whose bearing is closest to the given absolute bearing. */
	public double weightAt(double absoluteBearing)
	{
		double relative = Utils.normalRelativeAngle(absoluteBearing - bearing);
		int closest = 0;
		// Ties keep the lower index. relativeAngles must already be set by prepareWave.
		for (int i = 1; i < relativeAngles.length; i++)
		{
			if (Math.abs(relativeAngles[i] - relative) < Math.abs(relativeAngles[closest] - relative))
				closest = i;
		}
		return weights[closest];
	}

	/**
	 * Opens a scoring wave for a bullet just fired by the chosen gun, keeping every gun's
	 * aim offset and the candidate set for scoring later.
	 */
	public void onFire(Bullet bullet, long fireTime, GunType chosen)
	{
		if (!ready || bullet == null)
			return;
		Wave wave = new Wave();
		wave.origin = origin;
		wave.fireTime = fireTime;
		// Uses the fired bullet's own power, so speed and escape angle match the actual bullet
		// even if it differs from the prepared one.
		wave.speed = Rules.getBulletSpeed(bullet.getPower());
		wave.bearing = bearing;
		wave.escapeAngle = AngleMath.asinOfRatio(wave.speed);
		wave.distanceBin = distanceFilter;
		wave.gunType = chosen;
		wave.bullet = bullet;
		wave.guessFactor = clampedScore(
				Utils.normalRelativeAngle(bullet.getHeadingRadians() - bearing),
				wave.escapeAngle, distanceFilter);
		// Copied so the next prepareWave cannot change the offsets this wave is scored on.
		System.arraycopy(gunOffsets, 0, wave.gunAngles, 0, gunCount);
		wave.angles = relativeAngles.clone();
		wave.weights = weights.clone();
		activeWaves.add(wave);
		recentWaves.addLast(wave);
		// Older waves drop out; a hit reported for their bullet is then ignored.
		if (recentWaves.size() > maxRecentWaves)
			recentWaves.removeFirst();
		firedCounts[chosen.ordinal()]++;
	}

	/** A bullet hit the target: its fire-time guess factor is added to the anti-surfer bins. */
	public void onBulletHit(Bullet bullet)
	{
		// Searches recentWaves rather than activeWaves, so a hit still counts after its wave was
		// scored. Only the first matching wave is used.
		for (Iterator it = recentWaves.iterator(); it.hasNext();)
		{
			Wave wave = (Wave) it.next();
			if (wave.bullet != null && wave.bullet.equals(bullet))
			{
				bins.addSample(wave.guessFactor);
				return;
			}
		}
	}

	/** A bullet was intercepted: counted once against the gun that fired it. */
	public void onBulletIntercepted(Bullet bullet)
	{
		if (bullet == null)
			return;
		// Only unscored waves are searched; an interception reported after scoring is not counted.
		for (Iterator it = activeWaves.iterator(); it.hasNext();)
		{
			Wave wave = (Wave) it.next();
			if (wave.bullet != null && wave.bullet.equals(bullet))
			{
				// Guards against counting a repeated report twice.
				if (wave.intercepted)
					return; // Already counted.
				wave.intercepted = true;
				hitCounts[wave.gunType.ordinal()]++;
				totalHits++;
				return;
			}
		}
	}

	/** One minus the gun's intercept rate, smoothed toward the overall rate. */
	public double hitRate(GunType gun)
	{
		long fired = 0;
		for (long count : firedCounts)
			fired += count;
		double global = fired == 0 ? 0.0 : (double) totalHits / fired;
		int index = gun.ordinal();
		// Example: a gun intercepted 5 of 50 times, with an overall rate of 0.2, gives (5 + 40) /
		// 250 = 0.18 and returns 0.82.
		return 1.0 - (hitCounts[index] + hitRateSmoothing * global)
				/ (firedCounts[index] + hitRateSmoothing);
	}

	/**
	 * Whether two guns' intercept rates differ by more than three standard errors of the
	 * pooled rate; needs at least 10 shots from each.
	 */
	public boolean differs(GunType gunA, GunType gunB)
	{
		long firedA = firedCounts[gunA.ordinal()];
		long firedB = firedCounts[gunB.ordinal()];
		if (firedA < 10 || firedB < 10)
			return false;
		long hitA = hitCounts[gunA.ordinal()];
		long hitB = hitCounts[gunB.ordinal()];
		// Two-proportion comparison. 20/100 against 40/100 gives pooled 0.3 and an error of about
		// 0.065; the gap of 0.2 is about 3.1 errors, so they differ.
		double pooled = (double) (hitA + hitB) / (firedA + firedB);
		double standardError = Math.sqrt(pooled * (1.0 - pooled)
				* (1.0 / firedA + 1.0 / firedB));
		double separation = (double) hitA / firedA - (double) hitB / firedB;
		// With a zero standard error any difference at all counts.
		return standardError > 0.0 ? Math.abs(separation) > 3.0 * standardError : separation != 0.0;
	}

	/**
	 * Advantage of gun A over gun B in standard errors. When their intercept rates differ
	 * significantly, the scores are weighted by each gun's survival rate; otherwise the raw
	 * score difference is used.
	 */
	public double advantage(GunType gunA, GunType gunB)
	{
		if (waveCount < 2)
			return 0.0;
		if (!differs(gunA, gunB)) // No significant rate difference: compare raw scores.
			return relativeScore(gunA, gunB);
		int ia = gunA.ordinal();
		int ib = gunB.ordinal();
		double kA = hitRate(gunA);
		double kB = hitRate(gunB);
		double sA = scoreSums[ia] / waveCount;
		double sB = scoreSums[ib] / waveCount;
		// kA and kB are treated as constants. The variance below is Var(kA·A − kB·B), expanded
		// with the covariance from pairSums.
		double mean = kA * sA - kB * sB;
		double second = kA * kA * (squaredScoreSums[ia] / waveCount - sA * sA)
				+ kB * kB * (squaredScoreSums[ib] / waveCount - sB * sB)
				- 2 * kA * kB * (pairSums[ia][ib] / waveCount - sA * sB);
		return normalizedScore(mean, second, waveCount);
	}

	private static double normalizedScore(double mean, double second, double count)
	{
		double variance = second; // E[X^2] - E[X]^2 pooled, per wave.
		// Near-zero variance gives an infinite signed result, or 0 when the means also match,
		// instead of dividing by zero.
		if (variance <= 1e-12)
			return mean > 1e-12 ? Double.POSITIVE_INFINITY
					: mean < -1e-12 ? Double.NEGATIVE_INFINITY : 0.0;
		// Mean over its standard error: mean 0.05, variance 0.09 and 100 waves give 0.05 / 0.03,
		// about 1.67.
		return mean / Math.sqrt(variance / count);
	}

	/** Guess factor of an aim offset, clamped to [-1, 1]. */
	static double clampedScore(double offset, double escapeAngle, int direction)
	{
		return MathUtil.clamp(AngleMath.scaledRatio(offset, direction, escapeAngle), -1.0, 1.0);
	}

	/** Scores every gun's aim against the bearing interval the target covered as the wave passed. */
	private void recordWave(Wave wave)
	{
		if (wave.minAngle > wave.maxAngle)
			return; // The wave never crossed the target.
		double[] score = new double[gunCount];
		// RANDOM scores the share of its escape-angle range that the covered interval occupies.
		double inDart = Math.max(0.0,
				Math.min(wave.maxAngle, wave.escapeAngle) - Math.max(wave.minAngle, -wave.escapeAngle));
		score[GunType.RANDOM.ordinal()] = inDart / (2 * wave.escapeAngle);
		// DRAWN scores the candidate weight inside the covered interval; without weights it
		// falls back to the peak's hit test.
		double mass = 0.0;
		double inside = 0.0;
		for (int i = 0; i < wave.angles.length; i++)
		{
			mass += wave.weights[i];
			if (wave.angles[i] >= wave.minAngle && wave.angles[i] <= wave.maxAngle)
				inside += wave.weights[i];
		}
		score[GunType.DRAWN.ordinal()] = mass > 0.0 ? inside / mass
				: inWaveRange(wave, wave.gunAngles[GunType.PEAK.ordinal()]);
		for (GunType gun : GunType.all())
		{
			if (gun == GunType.RANDOM || gun == GunType.DRAWN)
				continue;
			score[gun.ordinal()] = inWaveRange(wave, wave.gunAngles[gun.ordinal()]);
		}

		// Counts only waves that crossed the target; every per-wave statistic divides by this.
		waveCount++;
		// Converges toward 1 / (1 − decay), about 217 waves.
		decayedWeight = decayedWeight * decay + 1.0;
		for (int i = 0; i < gunCount; i++)
		{
			scoreSums[i] += score[i];
			squaredScoreSums[i] += score[i] * score[i];
			for (int j = 0; j < gunCount; j++)
				pairSums[i][j] += score[i] * score[j];
			decayedScores[i] = decayedScores[i] * decay + score[i];
			for (int j = 0; j < gunCount; j++)
			{
				double difference = score[i] - score[j];
				diffSums[i][j] += difference;
				diffSquaredSums[i][j] += difference * difference;
			}
		}
	}

	/** Score advantage of a gun over the peak gun, in standard errors. */
	public double advantageOverPeak(GunType gun)
	{
		return relativeScore(gun, GunType.PEAK);
	}

	/** Mean score difference between two guns, in standard errors. */
	public double relativeScore(GunType gunA, GunType gunB)
	{
		int ia = gunA.ordinal();
		int ib = gunB.ordinal();
		if (waveCount < 2)
			return 0.0;
		double mean = diffSums[ia][ib] / waveCount;
		// Population variance of the paired per-wave differences, taken over all waves without
		// decay.
		double variance = diffSquaredSums[ia][ib] / waveCount - mean * mean;
		return normalizedScore(mean, variance, waveCount);
	}

	private static double inWaveRange(Wave wave, double offset)
	{
		return offset >= wave.minAngle && offset <= wave.maxAngle ? 1.0 : 0.0;
	}

	public double averageScore(GunType gun)
	{
		return decayedWeight == 0 ? 0.0 : decayedScores[gun.ordinal()] / decayedWeight;
	}

	/**
	 * DRAWN until 100 waves are scored; then PEAK when its advantage over DRAWN exceeds 2.5
	 * standard errors (1.5 while it is already in use), else RANDOM when its advantage over
	 * DRAWN exceeds 2.5, else DRAWN.
	 */
	public GunType chooseGun(GunType current)
	{
		if (waveCount < 100)
			return GunType.DRAWN; // Too few scored waves to compare guns.
		double peak = advantage(GunType.PEAK, GunType.DRAWN);
		// Staying on PEAK needs only 1.5, so a choice near the 2.5 line does not flip back and
		// forth every wave.
		if (peak > 2.5 || (current == GunType.PEAK && peak > 1.5))
			return GunType.PEAK;
		double rand = advantage(GunType.RANDOM, GunType.DRAWN);
		return rand > 2.5 ? GunType.RANDOM : GunType.DRAWN;
	}

	public void disarm()
	{
		ready = false;
	}

	/** Mean of the recent velocities, the averaged-linear gun's speed. */
	private double averageEnergy(EnemyState enemyWave)
	{
		if (historySize == 0)
			return enemyWave.getVelocity();
		double sum = 0.0;
		// Until the ring fills, the first historySize slots are exactly the recorded ones; after
		// that all 16 are used.
		for (int i = 0; i < historySize; i++)
			sum += energyHistory[i];
		return sum / historySize;
	}

	/**
	 * Aim offset toward the target's predicted position, moving it tick by tick at the given
	 * speed and turn rate until a bullet leaving after the given number of ticks would reach
	 * it; the target stops where it meets a wall.
	 */
	private double predictFireAngle(EnemyState enemyWave, double speed, double headingChange,
			long currentTime, double battleFieldWidth, double battleFieldHeight)
	{
		double x = enemyWave.getOriginPosition().getX();
		double y = enemyWave.getOriginPosition().getY();
		double heading = enemyWave.getHeading();

		double border = 18.0;
		boolean wallStick = false;
		// Capped at 200 steps; if the bullet never catches up, the position after the last step is
		// used.
		for (int i = 1; i <= 200; i++)
		{
			if (!wallStick)
			{
				// The turn is applied before each step, giving circular motion. Zero headingChange
				// gives a straight line.
				heading += headingChange;
				double nextX = x + speed * Math.sin(heading);
				double nextY = y + speed * Math.cos(heading);
				if (nextX < border || nextX > battleFieldWidth - border
						|| nextY < border || nextY > battleFieldHeight - border)
				{
					// Once clamped, the position stays fixed for the remaining steps.
					x = MathUtil.clamp(nextX, border, battleFieldWidth - border);
					y = MathUtil.clamp(nextY, border, battleFieldHeight - border);
					wallStick = true;
				}
				else
				{
					x = nextX;
					y = nextY;
				}
			}
			// currentTime serves as a tick count here: with 2, step 5 gives the bullet 3 ticks of
			// flight. Non-positive flight never stops the search.
			double flightTicks = i - currentTime;
			if (flightTicks > 0.0 && bulletSpeed * flightTicks >= Math.hypot(x - origin.getX(), y - origin.getY()))
				break;
		}
		return Utils.normalRelativeAngle(MathUtil.angleBetween(origin, new Point(x, y)) - bearing);
	}

	/**
	 * Logs per-gun mean and recent scores, fired counts, the anti-surfer state, advantages
	 * over PEAK, the PEAK and RANDOM comparisons against DRAWN, and the intercept ledger.
	 */
	public void logStats()
	{
		StringBuilder shares = new StringBuilder();
		StringBuilder recent = new StringBuilder();
		StringBuilder fired = new StringBuilder();
		StringBuilder scores = new StringBuilder();
		for (GunType gun : GunType.all())
		{
			int index = gun.ordinal();
			shares.append(String.format(Locale.ROOT, " %s %.2f%%", gun.label,
					waveCount == 0 ? 0.0 : 100.0 * scoreSums[index] / waveCount));
			recent.append(String.format(Locale.ROOT, " %s %.2f%%", gun.label,
					100.0 * averageScore(gun)));
			if (firedCounts[index] > 0)
				fired.append(String.format(Locale.ROOT, " %s %d", gun.label, firedCounts[index]));
			if (gun != GunType.PEAK)
				scores.append(String.format(Locale.ROOT, " %s %+.1f", gun.label,
						advantageOverPeak(gun)));
		}
		Logger.getInstance().debug(String.format(Locale.ROOT,
				"Virtual guns: %d waves;%s | recent%s | fired%s; anti-surfer %s | advantage over peak (s.e.)%s | peak over drawn %+.1f, random over drawn %+.1f | intercepted %d (peak %d, drawn %d), survival peak %.3f drawn %.3f",
				waveCount, shares, recent, fired, bins.describe(), scores,
				advantage(GunType.PEAK, GunType.DRAWN),
				advantage(GunType.RANDOM, GunType.DRAWN),
				totalHits,
				hitCounts[GunType.PEAK.ordinal()], hitCounts[GunType.DRAWN.ordinal()],
				hitRate(GunType.PEAK), hitRate(GunType.DRAWN)));
	}
}
