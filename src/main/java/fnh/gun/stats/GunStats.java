/*
 * Measures how well the gun's hit predictions hold up. addShot queues each fired bullet with its
 * predicted hit chance, power and distance. A later hit, miss or bullet-collision call removes the
 * matching entry and adds its outcome to three histograms and to running totals of predicted and
 * actual energy gain. logReport runs from the listener registered in the static block; it drops
 * shots still pending and logs the non-empty bins. The bins and totals are never reset, and all
 * state is static.
 */
package fnh.gun.stats;

import fnh.a.gunstats.BulletMath;
import fnh.a.gunstats.FlightTimeHitModel;
import fnh.core.robot.RoundListeners;
import fnh.mega.diagnostics.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import robocode.Bullet;
import robocode.Rules;

public final class GunStats {
	static {
		RoundListeners.addPermanentListener(stats -> logReport());
	}

	public static final double[] phitBins = {0, 0.05, 0.10, 0.15, 0.2, 0.3, 0.5, 1};
	static final double[] powerBins = {0.1, 0.5, 1.0, 1.5, 2.0, 2.5, 3.0};
	static final double[] distanceBins = {0, 200, 400, 600, 800, Double.POSITIVE_INFINITY};

	private static final Bin[] phitStats = createBins(phitBins);
	private static final Bin[] powerStats = createBins(powerBins);
	private static final Bin[] distanceStats = createBins(distanceBins);

	private static long shotCount;
	private static double predictedGain;
	private static double actualGain;
	private static final List pendingShots = new ArrayList<>(8);

	private static Bin[] createBins(final double[] edges) {
		final Bin[] bins = new Bin[edges.length - 1];
		for (int i = 0; i < bins.length; i++) {
			bins[i] = new Bin();
		}
		return bins;
	}

	/**
	 * Returns the first bin whose upper edge exceeds value. Values below the first edge land in
	 * bin 0, and values at or past the last inner edge land in the last bin, so the index is
	 * always valid. Example: power 1.2 gives bin 2 (1.0 to 1.5) and power 3.0 gives bin 5.
	 */
	public static int binIndex(final double[] edges, final double value) {
		final int last = edges.length - 2;
		for (int i = 0; i < last; i++) {
			if (value < edges[i + 1]) {
				return i;
			}
		}
		return last;
	}

	public static void addShot(final Bullet bullet, final double pHit, final double power,
			final double distance) {
		if (bullet == null) {
			return;
		}
		// pHit is capped at 1, and a null bullet is ignored because no later callback could match
		// it.
		pendingShots.add(new Shot(bullet, Math.min(1, pHit), power, distance));
	}

	public static void recordHit(final Bullet bullet, final double damage) {
		final Shot shot = removeShot(bullet);
		if (shot == null) {
			return;
		}
		if (!shot.powerOk) {
			FlightTimeHitModel.nearModel.recordShot(shot.distance, shot.power, true);
		}
		// The actual gain of a hit is the energy bonus plus the damage dealt minus the power
		// spent; for power 3 dealing 16 damage that is 9 + 16 - 3 = 22.
		recordOutcome(shot, 1, 0, Rules.getBulletHitBonus(shot.power) + damage - shot.power);
	}

	public static void recordMiss(final Bullet bullet) {
		final Shot shot = removeShot(bullet);
		if (shot == null) {
			return;
		}
		if (!shot.powerOk) {
			FlightTimeHitModel.nearModel.recordShot(shot.distance, shot.power, false);
		}
		recordOutcome(shot, 0, 0, -shot.power);
	}

	public static void recordIntercept(final Bullet bullet) {
		final Shot shot = removeShot(bullet);
		// An intercepted bullet counts as a loss of its power but stays out of the hit-rate model.
		if (shot != null) {
			recordOutcome(shot, 0, 1, -shot.power);
		}
	}

	public static int pendingCount() {
		return pendingShots.size();
	}

	public static double getPHit(final int index) {
		return ((Shot) pendingShots.get(index)).pHit;
	}

	public static double getPower(final int index) {
		return ((Shot) pendingShots.get(index)).power;
	}

	/**
	 * Predicted hit probability of a tracked bullet.
	 *
	 * @param bullet the bullet to look up
	 * @return its pHit, or NaN if untracked
	 */
	public static double getPHitFor(final Bullet bullet) {
		for (int i = 0; i < pendingShots.size(); i++) {
			if (((Shot) pendingShots.get(i)).bullet.equals(bullet)) {
				return ((Shot) pendingShots.get(i)).pHit;
			}
		}
		return Double.NaN;
	}

	/**
	 * Removes the first entry with an equal bullet and returns null for an unknown or already
	 * resolved bullet, which makes the record methods no-ops.
	 */
	private static Shot removeShot(final Bullet bullet) {
		for (int i = 0; i < pendingShots.size(); i++) {
			if (((Shot) pendingShots.get(i)).bullet.equals(bullet)) {
				return (Shot) pendingShots.remove(i);
			}
		}
		return null;
	}

	private static void recordOutcome(final Shot shot, final int hit, final int intercepted,
			final double delta) {
		addToBin(phitStats[binIndex(phitBins, shot.pHit)], shot, hit, intercepted);
		addToBin(powerStats[binIndex(powerBins, shot.power)], shot, hit, intercepted);
		addToBin(distanceStats[binIndex(distanceBins, shot.distance)],
				shot, hit, intercepted);
		shotCount++;
		predictedGain += BulletMath.netGain(shot.pHit, shot.power);
		actualGain += delta;
	}

	private static void addToBin(final Bin bin, final Shot shot, final int hit,
			final int intercepted) {
		bin.count++;
		// The sum of predicted chances is the expected hit count, so 10 shots at pHit 0.2 give 2.0
		// to compare with the bin's actual hits.
		bin.predictedSum += shot.pHit;
		bin.hits += hit;
		bin.intercepts += intercepted;
	}

	public static void logReport() {
		// Pending shots are discarded even when nothing resolved, so bullets still in flight never
		// reach the statistics.
		pendingShots.clear();
		if (shotCount == 0) {
			return;
		}
		final Logger log = Logger.getInstance();
		logBins(log, "phit", phitBins, phitStats, "%.2f");
		logBins(log, "power", powerBins, powerStats, "%.1f");
		logBins(log, "distance", distanceBins, distanceStats, "%.0f");
		if (Logger.enabled) {
			log.debug(String.format(Locale.ROOT,
					"Gun gain: shots %d predicted %+.2f actual %+.2f",
					Long.valueOf(shotCount), Double.valueOf(predictedGain),
					Double.valueOf(actualGain)));
		}
	}

	private static void logBins(final Logger log, final String name, final double[] edges,
			final Bin[] bins, final String format) {
		for (int i = 0; i < bins.length; i++) {
			final Bin bin = bins[i];
			if (bin.count == 0) {
				continue;
			}
			final String lower = String.format(Locale.ROOT, format, Double.valueOf(edges[i]));
			// The label is the lower edge plus "-upper", or "+" for the open distance bin, giving
			// for example "0.5-1.0" or "800+"; the top pHit bin prints as "0.50-1".
			final String upper = Double.isInfinite(edges[i + 1]) ? "+"
					: "-" + String.format(Locale.ROOT, format,
							Double.valueOf(edges[i + 1]));
			final String header = name.equals("phit") && i == bins.length - 1
					? "-1" : upper;
			if (Logger.enabled) {
				log.debug(String.format(Locale.ROOT,
						"Gun reliability by %s %s%s: shots %d predicted %.2f hits %d intercepted %d",
						name, lower, header, Long.valueOf(bin.count),
						Double.valueOf(bin.predictedSum),
						Long.valueOf(bin.hits), Long.valueOf(bin.intercepts)));
			}
		}
	}
}
