/*
 * Plans a shot that can be taken while an enemy wave travels, and turns that plan into candidate
 * scores and a safety deadline. recordShot runs per enemy wave and first clears the plan, then
 * sets stillUntil (the tick the wave is due), aimTick (ticks left after the best slot's delay) and
 * a shot value for each distance bucket. value scores a candidate by the bucket of the run
 * of slow ticks ending at aimTick, and safeTick turns the same state into the last tick at which
 * holding still is safe. Counters go to one static StillStats shared by all instances.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.e.aim.HitChecker;
import fnh.a.e.aim.ShotContext;
import fnh.a.e.aim.SharpAimer;
import fnh.a.gunstats.BulletMath;
import fnh.a.gunstats.FlightTimeHitModel;
import fnh.a.tracking.Wave;

import robocode.Rules;

/**
 * The still shot: values candidate lanes by the shot we could take while the
 * enemy wave is on its way, and estimates when holding still stops being safe.
 */
public final class StillShot implements Contributor {

	/** Whether the still shot is enabled. */
	static final boolean stillShots =
			SharpAimer.useSharpMove && ExperimentSwitches.getString("move.stillShot","true").equals("true");

	/**
	 * −1 means no plan, and every reader then returns a neutral value.
	 */
	private int aimTick = -1;
	//Shot value per distance bucket, for the current wave.
	private final double[] shotValues = new double[4];
	/**
	 * Streak from the aimer, added when the slow run reaches back to the start of the trail.
	 */
	private int aimTickAhead;
	/**
	 * Delay of the best slot, added to the deadline on the moving path.
	 */
	private int stillDelay;

	/** Tick at which the enemy wave is due, or Long.MIN_VALUE if none. */
	private long stillUntil = Long.MIN_VALUE;

	//Ticks past the due tick while standing still; negative uses the bullet flight estimate instead.
	static final int coolBy = ExperimentSwitches.getInt("shield.coolBy", 1);

	/**
	 * Static, so every instance adds to the same counters.
	 */
	private static final StillStats stats = new StillStats();

	@Override
	public String name() { return "still"; }

	/** Captures the still-shot plan for the current enemy wave. */
	public void recordShot(long ourTick, Wave enemyWave,
									double coolingRate, double myPower, boolean gunReady) {
		//Always recompute: even the no-decision exits clear a stale plan from an older wave.
		this.aimTick = -1;
		this.stillUntil = Long.MIN_VALUE;
		// These exits leave both fields cleared, so no later read can use an older wave's plan.
		if (!stillShots || enemyWave == null || enemyWave.getEnergy()<=0 || !gunReady)
			return;
		SharpAimer sharp = ShotContext.current();

		// Ticks until the enemy's gun heat cools at coolingRate per tick: 1.65 at 0.1 gives 17; the
		// 1e-9 keeps a rounding error just above a whole number from adding a tick.
		int aim = (int)Math.ceil(enemyWave.getGunHeat()/coolingRate-1e-9);
		this.stillUntil = ourTick+aim;
		int unshielded = sharp.bestSlot();
		this.stillDelay = unshielded;
		// Example: aim 22 and a best slot of 5 leave 17. Below 1, aimTick stays −1 but stillUntil
		// stays set, so the standing-still deadline still works.
		int remaining = aim-unshielded;
		if (remaining < 1)
			return;

		// A turn rate that isn't positive falls back to 2.0.
		double theirPower = enemyWave.getLastFirePower()>0 ? enemyWave.getLastFirePower() : 2.0;
		double theirTick = BulletMath.bulletValue(theirPower);
		// Value per hit: (survival + shield rate − 1) times the bullet value, less the minimum
		// power.
		double candidateValue = (FlightTimeHitModel.farModel.hitProbabilityAtDistance(myPower,theirPower)+sharp.shieldRate()-1)
				*theirTick-HitChecker.minPower();
		for( int d=1; d<4; d++ )
			this.shotValues[d] = sharp.bestHitRate(d)*candidateValue;
		this.aimTickAhead = sharp.getStreak();
		this.aimTick = remaining;
		stats.shots++;
		// The report tracks the value of the longest-still bucket, 3.
		stats.totalValue += this.shotValues[3];
	}

	/** The first tick at which holding still is no longer safe, or Long.MAX_VALUE if there is none. */
	long safeTick(Candidate chrono, long now, double east, double turnRate, boolean standingStill ) {
		long bankOut;
		// Standing still uses the wave's due tick; with coolBy 1, a due tick of 1000 gives 1001. A
		// negative coolBy falls through to the flight estimate below.
		if (standingStill) {
			if (this.stillUntil == Long.MIN_VALUE)
				return Long.MAX_VALUE;
			bankOut = this.stillUntil;
			if (coolBy >= 0)
				return bankOut + coolBy;
		} else {
			// Moving, there is a deadline only when aimTick falls inside the candidate's trail.
			if (this.aimTick < 0 || chrono == null || chrono.getWave() == null || this.aimTick >= chrono.getWave().count())
				return Long.MAX_VALUE;
			int d = SharpAimer.bucketOf(aimIndex(chrono.getWave()));
			// Only the last bucket with a positive value sets a deadline.
			if (d != 3 || this.shotValues[d]<=0)
				return Long.MAX_VALUE;
			bankOut = now+this.aimTick+this.stillDelay;
		}
		//Bullet flight over the remaining distance, less a two-tick margin.
		double speed = Rules.getBulletSpeed(turnRate>0?turnRate:2.0);
		double minSpeed = Rules.getBulletSpeed(HitChecker.minPower());
		// Before dividing by speed, 40·(1 + speed/minSpeed) is taken off the distance, and the
		// floored result is two ticks earlier; a short distance can put it before bankOut.
		return (long)Math.floor(bankOut + (east - 40 * (1 + speed/minSpeed))/speed)-2;
	}

	/**
	 * Counts winning lanes whose aim index reaches the last distance bucket.
	 **/
	void recordWin(Candidate winner) {
		// Counts only when the run of slow ticks reaches the last entry of distanceBuckets.
		if (this.aimTick >= 0 && winner != null && winner.getWave() != null && this.aimTick < winner.getWave().count()
				&& aimIndex(winner.getWave()) >= SharpAimer.distanceBuckets[SharpAimer.distanceBuckets.length-1])
			stats.stillWinners++;
	}

	static String describe() { return stats.summary(); }

	/**
	 * A candidate lane scores the shot value of its distance bucket.
	 **/
	@Override
	public double value(Candidate chrono, Surfer tod) {
		if (this.aimTick < 0)
			return 0;
		Path wave = chrono.getWave();
		// A trail too short to contain aimTick scores 0.
		if (this.aimTick >= wave.count())
			return 0;
		return this.shotValues[SharpAimer.bucketOf(aimIndex(wave))];
	}

	/** Number of near-still ticks before the aim tick, plus the streak if they reach back to the start. */
	private int aimIndex(Path wave) {
		// Walks back from aimTick while |velocity| ≤ 1. Example: aimTick 5 with slow ticks 5, 4, 3
		// and speed 3 at tick 2 returns 3. If ticks 5 to 1 are all slow, index reaches 0 and the
		// streak is added; tick 0 itself is never checked.
		int index = this.aimTick;
		int ahead = 0;
		while (index>=1 && Math.abs(wave.velocityAt(index))<=1.0) {
			ahead++;
			index--;
		}
		return index==0 ? ahead+this.aimTickAhead : ahead;
	}
}
