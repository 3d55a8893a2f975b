/*
 * Sums a danger score over the enemy bullets in flight for one candidate movement path. prepare
 * must run first: it filters the bullets, sorts them by remaining flight ticks and caches the
 * firing snapshot, heading and ranges. score then builds gun-model features from one trail state
 * and integrates each bullet's hit chance against the gun-model grids, weighted by a flight-time
 * discount and the bullet's value. Until prepare succeeds, score returns 0.
 */
package fnh.a.e.bulletgain;

import app.geometry.Point;
import aim.gun.HitChanceIntegrator;
import aim.gun.TreeFeatureBuilder;
import fnh.target.point.grid.VisitGrid;
import fnh.a.gunstats.BulletMath;
import app.movement.Candidate;
import app.movement.MovePlanner;
import app.movement.SafetyStrategy;
import app.movement.Trail;
import fnh.a.tracking.BulletWave;
import fnh.bot.tracking.RobotSnapshot;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * The BulletGain danger term: the expected value of the enemy bullets in flight that would hit us along a
 * candidate path, each discounted by how far it still has to fly.
 */
public final class BulletGainScorer implements SafetyStrategy {

	private final List candidates = new ArrayList(); // TrackedBullet
	private final List sortedMaxes = new ArrayList(); // Double, aligns with candidates; sorted ascending
	private final VisitGrid[] bufferCache = new VisitGrid[73]; // grids by bin; cleared whenever the features change

	/**
	 * Multiplies the final score; at 0 prepare returns early and scoring stays disabled.
	 */
	private double weight = 1.86;
	private boolean enabled;
	private RobotSnapshot origin;
	private RobotSnapshot target;
	private TreeFeatureBuilder aimModel;
	private double lastWidth;
	private int bulletTicks; // trail tick at which the gun-model features are taken
	private Point targetPosition;
	private double cosHeading;
	private double sinHeading;
	private double maxRange;
	private double minRange;

	@Override
	public String name() {
		return "bulletGain";
	}

	@Override
	public boolean isExempt() {
		return enabled;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	/**
	 * Collects the enemy bullets in flight, sorted by their remaining flight ticks, and caches what the score
	 * needs. Scoring stays disabled when there is nothing to score.
	 */
	public void prepare(long currentTime, List bulletWaves, RobotSnapshot wave, RobotSnapshot firingWave, TreeFeatureBuilder features,
						double maxDistance, double minimumRange) {
		this.candidates.clear();
		this.sortedMaxes.clear();
		this.enabled = false;
		// Every call starts disabled with empty lists, so failing any check here makes score
		// return 0 instead of reusing the previous call's bullets.
		if (weight == 0 || firingWave == null || wave == null || features == null || !features.isReady() ||
				firingWave.getMaxDistance() <= 0 || bulletWaves.isEmpty()) return;

		for (Iterator it = bulletWaves.iterator(); it.hasNext(); ) {
			BulletWave bullet = (BulletWave) it.next();
			TrackedBullet tracked = TrackedBullet.forWave(bullet, currentTime, firingWave);
			if (tracked == null) continue;
			double maxTicks = Math.max(1, bullet.positionAt(currentTime).distanceTo(firingWave.getOriginPosition()) / tracked.speed);
			// Drops bullets whose discount is below 0.05, which is those more than about 41.9
			// ticks away (14 times ln 20).
			if (Math.exp(-maxTicks / 14.0) < 0.05) continue;
			int index = 0;
			while (index < sortedMaxes.size() && (Double) sortedMaxes.get(index) <= maxTicks) index++;
			candidates.add(index, tracked);
			sortedMaxes.add(index, maxTicks);
		}
		if (candidates.isEmpty()) return;

		double totalTicks = 0;
		for (Iterator it = sortedMaxes.iterator(); it.hasNext(); ) totalTicks += (Double) it.next();

		this.origin = wave;
		this.target = firingWave;
		this.aimModel = features;
		// Width of the bullet with the most remaining ticks, because the list is sorted ascending.
		this.lastWidth = ((TrackedBullet) candidates.get(candidates.size() - 1)).width;
		this.bulletTicks = ticksFor(totalTicks / candidates.size());

		this.targetPosition = firingWave.getOriginPosition();
		double theta = firingWave.firingHeading();
		this.cosHeading = Math.cos(theta);
		this.sinHeading = Math.sin(theta);
		this.maxRange = maxDistance;
		this.minRange = minimumRange;
		this.enabled = true;
	}

	private static int ticksFor(double meanTicks) {
		// Example: a mean of 15 ticks gives 6.6, which rounds to 7; any mean below about 1.14 gets
		// the floor of 1.
		return (int) Math.max(1, Math.round(meanTicks * 0.44));
	}

	@Override
	public double score(Candidate candidate, MovePlanner planner) {
		if (!enabled) return 0;
		Trail trail = candidate.getWave();
		// The firing snapshot's fire time is the reference that tickIndex measures each bullet's
		// ticks against.
		long currentTime = target.getFireTime();
		double total = 0;
		double[] distribution = null;
		int distributionTick = -1;
		for (int i = 0; i < candidates.size(); i++) {
			TrackedBullet bullet = (TrackedBullet) candidates.get(i);
			// tick is the same for every bullet, so the features are built once per call; a
			// one-point trail gives tick 0 and every bullet is skipped.
			int tick = Math.min(bulletTicks, trail.size() - 1);
			if (tick < 1) continue;
			if (tick != distributionTick) {
				RobotSnapshot state = BulletGainShadow.stateAt(origin.getBotName(), trail, tick);
				distribution = aimModel.features(state, target, lastWidth);
				distributionTick = tick;
				// Grids cached per bin belong to the old features, so they are dropped before the
				// lambda refills them.
				java.util.Arrays.fill(bufferCache, null);
			}
			final double[] features = distribution;
			double courses = HitChanceIntegrator.expectedHits(
					bullet.origin, bullet.power, bullet.speed, bullet.minTick, bullet.maxTick,
					k -> {
						int bin = bullet.tickIndex(k, currentTime);
						if (bufferCache[bin] == null) bufferCache[bin] = aimModel.queryTreeSample(features, bin);
						return bufferCache[bin];
					},
					k -> bullet.tickIndex(k, currentTime),
					targetPosition, cosHeading, sinHeading, maxRange, minRange, null);
			// Each bullet adds discount times hit chance (capped at 1) times bullet value; a
			// bullet 14 ticks away is discounted by e^-1, about 0.37.
			total += Math.exp(-((Double) sortedMaxes.get(i)) / 14.0)
					* Math.min(1.0, courses) * BulletMath.bulletValue(bullet.width);
		}
		return weight * total;
	}
}
