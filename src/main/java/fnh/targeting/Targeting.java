/*
 * Keeps a WaveBuilder per robot name, including our own robot under ownRobot.getName(), and
 * updates them from the Robocode events the robot forwards. Our bullets pass from trackFiredBullet
 * through onFire into shots, and leave it on a hit, miss or collision, each reported to the gun
 * statistics. Enemy shots are inferred from energy drops in onScannedRobot, after bullet hits,
 * rams and wall stops are folded into the tracked energy. They stay in enemyShots until they hit
 * us, collide or age out in onStatus. currentEnemy (our own snapshot) and target are caches that
 * are cleared and rebuilt on demand.
 */
package fnh.targeting;

import app.geometry.MathUtil;
import app.geometry.Point;
import fnh.a.e.aim.GhostWaveTracker;
import fnh.a.tracking.Bullet2;
import fnh.a.tracking.BulletWave;
import fnh.a.tracking.Wave;
import fnh.a.tracking.WaveBuilder;
import fnh.core.robot.BaseRobot;
import fnh.core.robot.RoundListeners;
import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import robocode.BattleEndedEvent;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.DeathEvent;
import robocode.HitByBulletEvent;
import robocode.HitRobotEvent;
import robocode.HitWallEvent;
import robocode.RobotDeathEvent;
import robocode.RobotStatus;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.SkippedTurnEvent;
import robocode.StatusEvent;
import robocode.WinEvent;

/**
 * Tracks the state of all robots, our fired bullets and the detected enemy shots, fed by the
 * robot's events.
 */
public class Targeting {
	public static final double radarTurnRate = Rules.RADAR_TURN_RATE_RADIANS; // 45 degrees
	public static final double gunTurnRate = Rules.GUN_TURN_RATE_RADIANS;

	Logger log = Logger.getInstance();

	BaseRobot ownRobot;

	/**
	 * Includes our own entry, so a size of 2 means one enemy remains.
	 */
	private final HashMap<String, WaveBuilder> enemies = new HashMap<>(1);
	Wave currentEnemy;
	Wave target;
	/**
	 * Set by trackFiredBullet and consumed by the next onFire, which must follow it.
	 */
	private Bullet firedBullet;

	/**
	 * Holds our own bullets, wrapped as BulletWave by onFire.
	 */
	private final ArrayList<BulletWave> shots = new ArrayList<>(10);
	private final ArrayList<Bullet2> enemyShots = new ArrayList<>(10);
	private int hitCount = 0;

	private final Set<String> deadRobots = new HashSet<>();

	static final boolean hitShots = ExperimentSwitches.getBoolean("radar.hitShot", true);
	static final boolean zapShield = ExperimentSwitches.getString("shield.zap", "true").equals("true");
	/**
	 * Carries the 0.1-drop state from one scan to the next for zapShield.
	 */
	private boolean zapPending;
	private long lastZapTime = Long.MIN_VALUE;
	static final boolean bumpShots = ExperimentSwitches.getBoolean("radar.bumpShot", true);
	private static long bumpShotCount;
	static {
		if ( Logger.enabled ) {
			RoundListeners.addPermanentListener(r -> Logger.getInstance().debug( "Bump shots: " + bumpShotCount ));
		}
	}
	/**
	 * Last known bullet power per enemy name. It is static, so it outlives rounds and instances;
	 * it is written only when bumpShots is on and is read by inferPower as knownPower.
	 */
	private static final Map<String, Double> bulletPowers = new HashMap<>();

	public Targeting(final BaseRobot ownRobot) {
		this.ownRobot = ownRobot;
	}

	public Wave getTarget() {
		// With one enemy left, the cached target is reused until onStatus or onRobotDeath clears
		// it; otherwise the nearest enemy is searched on every call.
		if (enemies.size() == 2 && target != null) {
			return target;
		}
		final Wave current = getCurrentEnemy();
		if (enemies.size() == 2) {
			return target = (Wave) enemies.values().stream()
				.filter(e -> isValidTarget(e, current))
				.findFirst()
					.map(WaveBuilder::build)
					.orElse(null);
		}
		// The comparator turns the distance difference into -1, 0 or 1, so the valid enemy nearest
		// our own snapshot wins; the result is null when none qualifies.
		return target = (Wave) enemies.values().stream()
			.filter(e -> isValidTarget(e, current))
			.min((e1, e2) -> (int) Math.signum(current.getOrigin().distanceTo(e1.getOrigin()) - current.getOrigin().distanceTo(e2.getOrigin())))
				.map(WaveBuilder::build)
				.orElse(null);
	}

	private boolean isValidTarget(WaveBuilder enemy, Wave current) {
		// Skips our own entry, dead robots, and entries without a position, such as ones created
		// by hit events before any scan.
		return !enemy.getName().equals(current.getName()) && !deadRobots.contains(enemy.getName()) && enemy.getOrigin() != null;
	}

	public Wave getCurrentEnemy() {
		if (currentEnemy != null) {
			return currentEnemy;
		}
		return currentEnemy =((WaveBuilder)enemies.computeIfAbsent(ownRobot.getName(), name
				-> new WaveBuilder ().withName(name))).build();
	}

	/**
	 * Saves the just fired bullet information.
	 */
	public Bullet trackFiredBullet(final Bullet bullet) {
		firedBullet = bullet;
		return bullet;
	}

	/**
	 * Records the last fired bullet with the given power.
	 */
	public void onFire(final BaseRobot robot, final double power, final boolean reversed) {
		// Nothing is recorded without a bullet from trackFiredBullet or with a power below 0.1.
		if (firedBullet == null) {
			return;
		}

		if (power < 0.1) {
			return;
		}

		// Power is capped at 3, so 3.5 is stored as 3.0.
		final double min = Math.min(3.0, power);
		// The entry for robot's name must already exist, since enemies.get is dereferenced;
		// getCurrentEnemy or onStatus creates it.
		final BulletWave enemyBullet = new BulletWave(
				firedBullet,
				robot.getName(),
				robot.getPosition(),
				robot.getGunHeadingRadians(),
				min,
				robot.getTime());
		((WaveBuilder)enemies.get(robot.getName())).recordShot(min, reversed);
		// recordShot changed the entry, so the cached snapshot has to be rebuilt.
		currentEnemy = null;

		shots.add(enemyBullet);
		firedBullet = null;
	}

	public List getShots() {
		return Collections.unmodifiableList(shots);
	}

	public List getEnemyShots() {
		return Collections.unmodifiableList(enemyShots);
	}

	public boolean isAlone() {
		return ownRobot.getOthers() == 0;
	}

	public int getHitCount() {
		return hitCount;
	}

	/**
	 * Tells the targeting sub system that our bullet has hit an enemy.
	 */
	public void onBulletHit(final BulletHitEvent e) {
		hitCount++;
		shots.removeIf(b -> b.getBullet().equals(e.getBullet()));
		final WaveBuilder enemy = (WaveBuilder) enemies.computeIfAbsent(e.getName(),
			name -> new WaveBuilder ()
				.withName(name));
		final double bulletDamage = Rules.getBulletDamage( e.getBullet().getPower() );
		// Damage counts in full when the enemy survives; on a kill it is capped at the tracked
		// energy, so power 3 deals 16 but an enemy left with 5 counts as 5. It is computed before
		// setEnergy below overwrites that energy.
		final double damage = e.getEnergy() > 0 ? bulletDamage
				: Math.min( bulletDamage, Math.max( 0, enemy.getEnergy() ) );
		fnh.a.gunstats.HitCalibration.recordHit( e.getBullet() );
		fnh.gun.stats.GunStats.recordHit( e.getBullet(), damage );
		fnh.a.gunstats.RoundStats.recordBulletHit( e.getBullet(), e.getEnergy() <= 0 );
		fnh.a.gunstats.ExchangeRates.addOurBonus(damage);
		enemy.setEnergy(hitShots
				? correctedEnergy( enemy.getEnergy(), bulletDamage, e.getEnergy() )
				: e.getEnergy());
		enemy.setHitPower(e.getBullet().getPower());

	}

	/**
	 * Returns the energy predicted from {@code before - damage} when the observed energy lies
	 * at most 3 below it, otherwise the observed energy.
	 *
	 * @param before  enemy energy before the shot
	 * @param damage  bullet damage
	 * @param observed energy reported at hit time
	 * @return predicted energy when consistent, otherwise observed
	 */
	static double correctedEnergy(final double before, final double damage,
			final double observed) {
		// A dead enemy keeps the observed energy. Example: before 50 and damage 16 predict 34;
		// observed 33 (residual 1) returns 34, while observed 30 (residual 4) or 35 (residual -1)
		// returns the observed value.
		if (observed <= 0) {
			return observed;
		}
		final double predicted = before - damage;
		final double residual = predicted - observed;
		return residual >= 0 && residual <= 3.000000001 ? predicted : observed;
	}

	/**
	 * Tells the targeting sub system that our bullet has hit an enemy bullet.
	 */
	public void onBulletHitBullet(final BulletHitBulletEvent e) {
		fnh.gun.stats.GunStats.recordIntercept( e.getBullet() );
		fnh.a.gunstats.RoundStats.untrackBullet( e.getBullet() );
		shots.removeIf(b -> b.getBullet().equals(e.getBullet()));
		final Bullet hitBullet = e.getHitBullet();
		// The enemy bullet's power is remembered, and its tracked shot is removed by owner and by
		// matching the collision point at this time.
		recordPower( hitBullet.getName(), hitBullet.getPower() );
		final Point point = new Point(hitBullet.getX(), hitBullet.getY());
		enemyShots.removeIf(b -> b.getOwnerName().equals(hitBullet.getName())
				&& b.wouldHit(point, e.getTime()));
	}

	/**
	 * Tells the targeting sub system that our bullet has missed.
	 */
	public void onBulletMissed(final BulletMissedEvent e) {
		fnh.a.gunstats.HitCalibration.recordMiss( e.getBullet() );
		fnh.gun.stats.GunStats.recordMiss( e.getBullet() );
		fnh.a.gunstats.RoundStats.untrackBullet( e.getBullet() );
		shots.removeIf(b -> e.getBullet().getName().equals(ownRobot.getName())
				&& b.getBullet().equals(e.getBullet()));
	}

	/**
	 * Removes the enemy shot that hit us and credits its owner with the hit bonus.
	 */
	public void onHitByBullet(final HitByBulletEvent e) {
		// The enemy shot that matches our position now is the one that hit us.
		enemyShots.removeIf(enemyBullet -> enemyBullet.getOwnerName().equals(e.getBullet().getName())
				&& enemyBullet.wouldHit(ownRobot.getPosition(), e.getTime()));
		((WaveBuilder)enemies.computeIfAbsent(ownRobot.getName(), name
				-> new WaveBuilder ()
					.withName(name)))
			.setHitPower(e.getPower());
		recordPower( e.getName(), e.getPower() );
		fnh.a.gunstats.ExchangeRates.recordTheirShot(e.getPower());
		final WaveBuilder enemy = (WaveBuilder) enemies.computeIfAbsent(e.getName(),
			name -> new WaveBuilder()
				.withName(name));
		// Adding the hit bonus keeps a same-turn shot visible: from a tracked 48, a +6 bonus and a
		// power 2 shot give an observed 52. Without the bonus the drop is -4; with it the drop is
		// 54 - 52 = 2.
		enemy.setEnergy(enemy.getEnergy() + Rules.getBulletHitBonus(
				e.getPower()));
	}

	public void onDeath(final DeathEvent e) {
		if ( Logger.enabled ) {
			log.debug("\ud83d\ude41");
		}

	}

	public void onRobotDeath(final RobotDeathEvent e) {
		// Dead names stay for this instance's lifetime, and resetRound does not clear them.
		deadRobots.add(e.getName());
		fnh.a.gunstats.RoundStats.recordEventTime( ownRobot.getTime() );
		enemies.remove(e.getName());
		target = null;
	}

	public void onHitWall(final HitWallEvent e) {
		((WaveBuilder)enemies.computeIfAbsent(ownRobot.getName(), name
				-> new WaveBuilder()
					.withName(name)))
		.setHitWall(true);
	}

	public void onHitRobot(final HitRobotEvent e) {
		final WaveBuilder enemy = (WaveBuilder) enemies.computeIfAbsent(e.getName(),
				name -> new WaveBuilder()
				.withName(name));
		// Ramming costs 0.6 energy, which is subtracted here so the next scan does not read it as
		// a shot.
		enemy.setEnergy(Math.max(0, enemy.getEnergy() - 0.6));
		enemy.setHitRobot(true);
		fnh.a.gunstats.RoundStats.recordFireTime( ownRobot.getTime() );

		((WaveBuilder)enemies.computeIfAbsent(ownRobot.getName(), name
				-> new WaveBuilder()
				.withName(name)))
				.setHitRobot(true);
	}

	/**
	 * Estimates the power of a shot fired by an enemy that stopped at a wall, from its energy drop
	 * less the possible wall damage.
	 *
	 * @param dropped energy that left the enemy between the last and the current scan
	 * @param stopSpeed last known speed of the enemy
	 * @param gunReady whether the enemy gun was cool
	 * @param knownPower last power seen from this enemy, or {@code NaN}
	 * @return the estimated power, or {@code NaN} if the drop is not plausible
	 */
	static double inferPower(final double dropped, final double stopSpeed,
			final boolean gunReady, final double knownPower) {
		// Wall damage for a deceleration of up to 2 or an acceleration of up to 1
		final double min = Rules.getWallHitDamage(Math.max(0.0, stopSpeed - 2));
		final double mid = Rules.getWallHitDamage(Math.min(8.0, stopSpeed));
		final double max = Rules.getWallHitDamage(Math.min(8.0, stopSpeed + 1));
		// No wall damage is possible when stopSpeed + 1 is 2 or less, that is, when stopSpeed is
		// at most 1.
		if (max == 0) {
			return Double.NaN;
		}
		// Example: stopSpeed 8 gives min 2, mid 3 and max 3. A drop of 4.5 then yields a range of
		// 1.5 to 2.5, so a known power of 2 is kept, and otherwise 1.5 is returned.
		final double high = Math.min(3.0, dropped - min);
		final double low = Math.max(0.1, dropped - max);
		if (high < 0.099999999 || low > high + 1e-9) {
			return Double.NaN;
		}
		// A drop that does not exceed the largest wall damage may be wall damage alone, so it
		// counts only if the gun was ready and the drop differs from both the max and mid damage.
		final boolean upper = dropped - max > 1e-9;
		final boolean boundary = Math.abs(dropped - max) < 1e-9 || Math.abs(dropped - mid) < 1e-9;
		if (!upper && (!gunReady || boundary)) {
			return Double.NaN;
		}
		// Prefer the power last seen from this enemy when it fits the range
		if (knownPower >= low - 1e-9 && knownPower <= high + 1e-9) {
			return knownPower;
		}
		// Otherwise the smallest consistent power, the drop minus max, is used, falling back to
		// high when that lies outside 0.1 to 3.
		final double rounded = roundPower(dropped - max);
		return Double.isNaN(rounded) ? high : rounded;
	}

	private static void recordPower(final String enemyName, final double power) {
		if (bumpShots) {
			bulletPowers.put(enemyName, power);
		}
	}

	/**
	 * Rounds to the nearest 1e-9.
	 *
	 * @return the power, or {@code NaN} outside Robocode's legal 0.1 to 3 range
	 */
	static double roundPower(final double raw) {
		// Strips subtraction noise; for example, 1.9000000001 becomes 1.9.
		final double rounded = Math.rint(raw * 1e9) / 1e9;
		return rounded >= 0.1 && rounded <= 3 ? rounded : Double.NaN;
	}

	/**
	 * Updates enemy information.
	 * <p>
	 * If an energy drop has been detected, an enemy shot is recorded.
	 */
	public void onScannedRobot(final ScannedRobotEvent e) {
		final boolean scannedEnemy = !enemies.containsKey(e.getName());
		final WaveBuilder enemy = (WaveBuilder) enemies.computeIfAbsent(e.getName(),
			name -> new WaveBuilder()
				.withName(name));
		if ( scannedEnemy && GhostWaveTracker.ENABLED ) {
			// Gun heat left from the start of the round for an enemy seen for the first time
			enemy.setGunHeat(Math.max(0, 3.0 - ownRobot.getGunCoolingRate() * e.getTime()));
		}
		// The snapshot, energy and position are taken before any update, so they describe the
		// previous scan.
		enemy.setPrevious(enemy.build()); // Save old position
		final double lastEnergy = enemy.getEnergy();
		final Point lastPosition = enemy.getOrigin();
		enemy.setHeading(e.getHeadingRadians());
		// Bearing values are relative to our own heading
		final Point offset = MathUtil.unitVector(
				e.getBearingRadians() + ownRobot.getHeadingRadians())
				.scale(e.getDistance());
		final Point position = ownRobot.getPosition().plus(offset);
		enemy.setOrigin(position);
		enemy.setHitWall(false);
		// Only a stopped robot within 20 units of a wall is checked for a combined wall hit and
		// shot.
		if (e.getVelocity() == 0) {
			final boolean nearWall = position.getX() <= 20
					|| position.getY() <= 20
					|| position.getX() >= ownRobot.getBattleFieldWidth() - 20
					|| position.getY() >= ownRobot.getBattleFieldHeight() - 20;
			if (nearWall) {
				// A stopped enemy at a wall: split its energy drop into wall damage and a shot
				final double direct = bumpShots
						? inferPower( enemy.getEnergy() - e.getEnergy(), Math.abs( enemy.getVelocity() ),
								enemy.getGunHeat() <= ownRobot.getGunCoolingRate() + 1e-9,
								bulletPowers.getOrDefault( e.getName(), Double.NaN ) )
						: Double.NaN;
				if (!Double.isNaN(direct)) {
					bumpShotCount++;
					// Tracked energy becomes the observed energy plus the power, so the drop
					// computed below is exactly that power: tracked 50, observed 45.5 and power 2
					// give 47.5 and a drop of 2.
					enemy.setEnergy(e.getEnergy() + direct);
				} else {
					final double lastSpeed = Math.abs(enemy.getVelocity());
					// Largest wall damage for a speed change of up to 1
					final double crash = Rules.getWallHitDamage(Math.min(8, lastSpeed + 1));
					// Without an inferred power, the largest plausible wall damage is taken off,
					// but never below the observed energy. Speed 8 gives a crash of 3, so tracked
					// 50 and observed 45 leave 47 and a detected drop of 2.
					enemy.setEnergy(Math.max(enemy.getEnergy() - crash, e.getEnergy()));
				}
			}
			// getVelocity still holds the previous scan's speed here, so the flag marks a robot
			// that has just stopped.
			if (nearWall && enemy.getVelocity() != 0) {
				enemy.setHitWall(true);
			}
		}
		enemy.setVelocity(e.getVelocity());
		double dropped = enemy.getEnergy() - e.getEnergy();
		if (zapShield) {
			// zapped is judged on the raw drop. A pending state from the previous scan takes 0.1
			// off this drop and survives only while drops continue on consecutive turns.
			final boolean zapped = Math.abs(dropped - 0.1) < 1e-9;
			if (zapPending && dropped >= 0.099999999) {
				// A pending zap accounts for 0.1 of the drop
				dropped -= 0.1;
			}
			zapPending = zapped
					|| (zapPending && dropped > 0
							&& lastZapTime == e.getTime() - 1);
			lastZapTime = e.getTime();
		}
		// A first scan cannot yield a shot, and a drop that rounds outside 0.1 to 3 is ignored and
		// leaves the fire power unchanged. The shot is logged from the last position, one turn
		// earlier.
		if (lastPosition != null && dropped > 0) {
			final double power = roundPower(dropped);
			if (!Double.isNaN(power)) {
				if (enemy.getEnergy() < 3.0 && Logger.enabled) {
					log.debug(String.format(Locale.ROOT,
							"Enemy low-energy shot: energy %.3f power %.3f",
							Double.valueOf(enemy.getEnergy()), Double.valueOf(power)));
				}
				recordPower(e.getName(), power);
				final Bullet2 enemyShot = new Bullet2(e.getName(), lastPosition, power, e.getTime() - 1);
				enemyShots.add(enemyShot);
				fnh.a.gunstats.ExchangeRates.recordOurShot(power);
				enemy.setFirePower(power);
				// Sets the heat after firing minus one turn of cooling: power 2 gives 1.4 minus
				// the cooling rate.
				enemy.setGunHeat(Rules.getGunHeat(power) - ownRobot.getGunCoolingRate());
			}
		} else {
			enemy.setFirePower(0);
		}
		fnh.a.gunstats.RoundStats.observeEnemyEnergy( lastEnergy, e.getEnergy() );
		enemy.setEnergy(e.getEnergy());
		fnh.mega.diagnostics.RoundStats.recordEnemy( e.getEnergy() );
		enemy.setTime(e.getTime());
	}

	public void onSkippedTurn(final SkippedTurnEvent e) {
		if ( Logger.enabled ) {
			log.debug("Skipped Turn " + e.getSkippedTurn());
		}
	}

	/**
	 * Rebuilds the robot's own State.
	 */
	public void onStatus(final StatusEvent e) {
		final RobotStatus status = e.getStatus();
		final WaveBuilder enemy = (WaveBuilder) enemies.computeIfAbsent(ownRobot.getName(),
				name -> new WaveBuilder()
				.withName(ownRobot.getName()));
		enemy.setPrevious(getCurrentEnemy());
		enemy.setOrigin(new Point(status.getX(), status.getY()));
		enemy.setEnergy(status.getEnergy());
		fnh.mega.diagnostics.RoundStats.recordOurs( status.getEnergy() );
		enemy.setHeading(status.getHeadingRadians());
		enemy.setVelocity(status.getVelocity());
		enemy.setTime(status.getTime());
		enemy.setGunHeat(status.getGunHeat());
		// Each status event cools every other robot's tracked gun heat by our cooling rate,
		// floored at 0.
		enemies.values().stream().filter(r -> !r.getName().equals(ownRobot.getName()))
				.forEach(r -> r.setGunHeat(Math.max(r.getGunHeat() - ownRobot.getGunCoolingRate(), 0)));
		// Now clean up enemy bullets list
		enemyShots.removeIf(enemyBulletShadow -> {
			final double turnDiff = enemyBulletShadow.distanceAt(status.getTime());
			// Shots are kept until distanceAt exceeds the larger field dimension, for example 800 on an
			// 800 by 600 field.
			return turnDiff > Math.max(ownRobot.getBattleFieldWidth(), ownRobot.getBattleFieldHeight());
		});
		// Cached snapshots are rebuilt on demand
		currentEnemy = null;
		target = null;
	}

	public void resetRound() {
		// Only per-round flags are cleared; energy, positions and deadRobots carry over.
		enemies.values().stream().forEach(enemy -> {
			enemy.setHitPower(0);
			enemy.setFirePower(0);
			enemy.setHitRobot(false);
			enemy.setHitWall(false);
		});
	}

	public void onWin(final WinEvent e) {
		if ( Logger.enabled ) {
			log.debug("\u263a");
		}
	}

	public void onRoundEnded(final RoundEndedEvent e) {
	}

	public void onBattleEnded(final BattleEndedEvent ended) {
	}

	public double getFieldWidth() {
		return ownRobot.getBattleFieldWidth();
	}

	public double getFieldHeight() {
		return ownRobot.getBattleFieldHeight();
	}

	private static final Color hitColor = new Color(255, 110, 150);
	private static final Color missColor = new Color(0, 230, 255);

	public void paint(final Graphics2D g, final boolean paintShadow, final boolean paintEnemyShadow) {
		final long time = ownRobot.getTime();

		if (paintShadow) {
			for (final BulletWave b : (ArrayList<BulletWave>) shots) {
				b.draw(g, time, getFieldWidth(), getFieldHeight(),
						fnh.a.gunstats.BulletQuery.isMiss( b.getBullet() )
								? missColor : hitColor);
			}
		}

		if (paintEnemyShadow) {
			enemyShots.forEach(b -> b.draw(g, time));
		}
	}
}
