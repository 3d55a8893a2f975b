/*
 * Turns robot events into per-robot state held in WaveBuilder entries keyed by robot name, with
 * our own robot included under its own name. It keeps BulletWaves for our fired bullets and
 * Bullet2 shots for enemy fire inferred from energy drops. Our bullets enter through
 * setPendingBullet and then recordFire, and leave on a hit, miss or bullet collision, each
 * reported to GunReliability and other stats. onScannedRobot compares stored with scanned energy
 * after corrections from intervening events, and queues a shot when the drop is a legal power.
 * onStatus refreshes our entry, cools enemy gun heat and clears the cached waves.
 */
package fnh.a.tracking;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import app.geometry.MathUtil;
import app.geometry.Point;
import fnh.a.e.aim.GhostWaves;
import fnh.a.gunstats.ExchangeRates;
import fnh.a.gunstats.GunReliability;
import fnh.a.gunstats.HitCalibration;
import fnh.mega.gunstats.RoundStats;
import fnh.a.gunstats.ShotGun;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.diagnostics.Logger;
import fnh.round.BaseRobot;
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

public class EnemyTracker
{
    public static final double radarTurnRate = Rules.RADAR_TURN_RATE_RADIANS;
    public static final double gunTurnRate = Rules.GUN_TURN_RATE_RADIANS;
    Logger log = Logger.getInstance();
    BaseRobot robot;
    /**
     * Our own robot has an entry under robot.getName(), which primaryEnemy creates on demand and
     * onStatus refreshes.
     */
    private final HashMap<String, WaveBuilder> enemies = new HashMap<>(1);
    /**
     * Built waves cached between ticks: closestCache holds our own entry and target the chosen
     * enemy. onStatus clears both, recordFire clears the first and onRobotDeath the second.
     */
    Wave closestCache;
    Wave target;

    /**
     * Set by setPendingBullet and consumed by the next recordFire, which does nothing while it is
     * null.
     */
    private Bullet pendingBullet;
    private final ArrayList<BulletWave> waves = new ArrayList<>(10);
    /**
     * Enemy shots inferred in onScannedRobot, removed when they hit us, meet our bullet or travel
     * farther than the larger field dimension.
     */
    private final ArrayList<Bullet2> pendingEnemyShots = new ArrayList<>(10);
    private int hitCount = 0;
    private final Set deadEnemies = new HashSet();
    static final boolean radarHitShot = ExperimentSwitches.getBoolean("radar.hitShot",true);
    static final boolean shieldZap = ExperimentSwitches.getString("shield.zap","true").equals("true");
    /**
     * Shield state carried between scans: zapFlag marks a pending 0.1 offset, and lastScanTime
     * lets that offset continue only on consecutive ticks.
     */
    private boolean zapFlag;
    private long lastScanTime = Long.MIN_VALUE;

    private static final Color WAVE_COLOR_ENEMY = new Color( 255,110,150);
    private static final Color WAVE_COLOR_OTHER = new Color( 0,230,255);

    public EnemyTracker(BaseRobot robot) {
        this.robot = robot;
    }

    /**
     * With exactly two entries, a cached target is reused, or else the first valid entry is taken.
     * With more entries, the valid one nearest our position wins. Valid means not our own entry,
     * not a dead robot and already given a position. Returns null when no entry qualifies.
     */
    public Wave selectTarget()
    {
        if (enemies.size() == 2 && target != null)
        {
            return target;
        }
        Wave closest = primaryEnemy();
        if (enemies.size() == 2)
        {
            return target = enemies.values().stream()
                    .filter(e -> isValidTarget(e, closest))
                    .findFirst().map(e -> e.build()).orElse(null);
        }
        return target = enemies.values().stream()
                .filter(e -> isValidTarget(e, closest))
                .min((x, y) -> (int) Math.signum(
                        closest.getOriginPosition().distanceTo(x.getOriginPosition()) -
                                closest.getOriginPosition().distanceTo(y.getOriginPosition())))
                .map(e -> e.build()).orElse(null);
    }

    private boolean isValidTarget(WaveBuilder e, Wave closest)
    {
        return !e.getBotName().equals(closest.getBotName()) &&
                !deadEnemies.contains(e.getBotName()) &&
                e.getOriginPosition() != null;
    }

    /**
     * computeIfAbsent creates our entry on the first call, and the built wave is reused until
     * onStatus or recordFire clears the cache.
     */
    public Wave primaryEnemy()
    {
        if (closestCache != null)
        {
            return closestCache;
        }
        return closestCache = enemies.computeIfAbsent(robot.getName(), s -> new WaveBuilder().setBotName(s)).build();
    }

    public Bullet setPendingBullet(Bullet bullet)
    {
        this.pendingBullet = bullet;
        return bullet;
    }

    /**
     * Call this after setPendingBullet in the same tick, since the wave takes its origin, gun
     * heading and time from bot at this moment. An entry for bot's name must already exist,
     * because get is used here rather than computeIfAbsent.
     */
    public void recordFire(BaseRobot bot, double power)
    {
        if (pendingBullet == null)
        {
            return;
        }
        // Ignore powers below the minimum bullet power.
        if (power < 0.1) {
            return;
        }
        // Robocode caps bullet power at 3.0.
        double clampedPower = Math.min(3.0, power);
        BulletWave bulletWave = new BulletWave(pendingBullet, bot.getName(),
                bot.getPosition(), bot.getGunHeadingRadians(), clampedPower, bot.getTime());
        enemies.get(bot.getName()).setFixedSpeed(clampedPower);
        // Our fixed speed has just changed, so the cached build is out of date.
        closestCache = null;
        waves.add(bulletWave);
        pendingBullet = null;
    }

    public List getWaves()
    {
        return Collections.unmodifiableList(waves);
    }

    public List getPendingEnemyShots()
    {
        return Collections.unmodifiableList(pendingEnemyShots);
    }

    public boolean isAlone()
    {
        return robot.getOthers() == 0;
    }

    public int getHitCount()
    {
        return hitCount;
    }

    public void onBulletHit(BulletHitEvent event)
    {
        hitCount++;
        waves.removeIf(x -> x.getBullet().equals(event.getBullet()));
        WaveBuilder builder = enemies.computeIfAbsent(event.getName(), s -> new WaveBuilder().setBotName(s));
        double bulletDamage = Rules.getBulletDamage(event.getBullet().getPower());
        // A killing shot can only take the energy they had left.
        double damageDealt = event.getEnergy() > 0 ? bulletDamage : Math.min(bulletDamage, Math.max(0, builder.getMaxDistance()));
        HitCalibration.recordHit(event.getBullet());
        GunReliability.recordHit(event.getBullet(), damageDealt);
        RoundStats.recordBulletHit(event.getBullet(), event.getEnergy() <= 0);
        ExchangeRates.addOurBonus(damageDealt);

        // With radarHitShot on, the stored energy is reconciled through hitPower; otherwise the
        // reported energy simply replaces it.
        builder.setMaxDistance( radarHitShot ? hitPower(builder.getMaxDistance(), bulletDamage, event.getEnergy()) : event.getEnergy());
        builder.setLateralOffset(event.getBullet().getPower());
    }

    /**
     * Their energy after our hit: the tracked energy minus the damage when the reported energy lags it
     * by no more than one bullet's power, otherwise the reported energy.
     */
    static double hitPower(double trackedEnergy, double bulletDamage, double energyAfter)
    {
        // A kill reports energy at or below 0, and that value is returned unchanged.
        if (energyAfter <= 0)
        {
            return energyAfter;
        }
        double expected = trackedEnergy - bulletDamage;
        double recoverableLag = expected - energyAfter;
        // Example with 50 tracked and 16 damage, so 34 expected: a reported 32 lags by 2 and gives
        // 34, a reported 30 lags by 4 and gives 30, and a reported 35 (negative lag) gives 35.
        return recoverableLag >= 0 && recoverableLag <= 3.000000001
                ? expected
                : energyAfter;
    }

    public void onBulletHitBullet(BulletHitBulletEvent event)
    {
        GunReliability.recordIntercept(event.getBullet());
        RoundStats.untrackBullet(event.getBullet());
        waves.removeIf(x -> x.getBullet().equals(event.getBullet()));
        Bullet newBullet = event.getHitBullet();
        // This is where the two bullets met. Every queued shot from that bullet's owner that would
        // be at this point now is dropped, not just the first one.
        Point enemyHitBullet = new Point(newBullet.getX(),newBullet.getY());
        pendingEnemyShots.removeIf(x -> x.getOwnerName().equals(newBullet.getName()) &&
                x.wouldHit(enemyHitBullet, event.getTime()));
    }

    public void onBulletMissed(BulletMissedEvent event)
    {
        HitCalibration.recordMiss(event.getBullet());
        GunReliability.recordMiss(event.getBullet());
        RoundStats.untrackBullet(event.getBullet());
        // Only our own bullets are tracked as waves.
        waves.removeIf(x -> event.getBullet().getName().equals(robot.getName()) &&
                x.getBullet().equals(event.getBullet()));
    }

    public void onHitByBullet(HitByBulletEvent event)
    {
        // Drops queued shots from the shooter that would be at our position now.
        pendingEnemyShots.removeIf(x -> x.getOwnerName().equals(event.getBullet().getName()) &&
                x.wouldHit(robot.getPosition(), event.getTime()));
        // Our own entry records, through setLateralOffset, the power of the bullet that hit us.
        enemies.computeIfAbsent(robot.getName(), s -> new WaveBuilder().setBotName(s)).setLateralOffset(event.getPower());
        ExchangeRates.recordTheirShot(event.getPower());
        // The shooter gains energy from the hit.
        WaveBuilder mostRecentEnemy = enemies.computeIfAbsent(event.getName(), s -> new WaveBuilder().setBotName(s));
        // Example: a power-2 hit adds 3 x 2 = 6 to the shooter's stored energy, so a shot it fires
        // before the next scan still shows as a drop instead of being hidden by the gain.
        mostRecentEnemy.setMaxDistance(mostRecentEnemy.getMaxDistance() +Rules.getBulletHitBonus(event.getPower()));
    }

    public void onDeath(DeathEvent event)
    {
        log.debug("\uD83D\uDE41");
    }

    public void onRobotDeath(RobotDeathEvent event)
    {
        // Names stay in deadEnemies, so isValidTarget still skips a robot whose entry a later
        // event recreates through computeIfAbsent.
        deadEnemies.add(event.getName());
        RoundStats.recordEventTime(robot.getTime());
        enemies.remove(event.getName());
        // Wipe the cache too or selectTarget keeps aiming at the corpse.
        target = null;
    }

    public void onHitWall(HitWallEvent event)
    {
        enemies.computeIfAbsent(robot.getName(), s -> new WaveBuilder().setBotName(s)).setClockwise(true);
    }

    public void onHitRobot(HitRobotEvent event)
    {
        WaveBuilder enemy = enemies.computeIfAbsent(event.getName(),
                r -> new WaveBuilder().setBotName(r));
        // Ramming costs both robots 0.6 energy.
        enemy.setMaxDistance(Math.max(0, enemy.getMaxDistance() - 0.6));
        enemy.setStraight(true);
        RoundStats.recordFireTime(robot.getTime());
        enemies.computeIfAbsent(robot.getName(), r -> new WaveBuilder().setBotName(r)).setStraight(true);
    }

    static double validPower(double rawPower)
    {
        // Rounds to 9 decimals so that a drop carrying floating-point noise still matches a legal
        // power, then returns NaN for anything outside 0.1 to 3.0. Example: 1.9999999996 becomes
        // 2.0, while 0.05 and 3.5 give NaN.
        double power = Math.rint(rawPower * 1_000_000_000.0) / 1_000_000_000.0;
        return power >= Rules.MIN_BULLET_POWER && power <= Rules.MAX_BULLET_POWER ? power : Double.NaN;
    }

    public void onScannedRobot(ScannedRobotEvent event)
    {
        // First scan of this robot?
        boolean fullEnergy = !enemies.containsKey(event.getName());
        WaveBuilder enemy = enemies.computeIfAbsent(event.getName(), s -> new WaveBuilder().setBotName(s));
        if (fullEnergy && GhostWaves.enabled)
        {
            // Guns start with heat 3.0 and cool every tick.
            enemy.setMinDistance(Math.max(0, 3.0 - robot.getGunCoolingRate() * event.getTime()));
        }
        // Taken before this scan's updates, so the previous wave holds the last scan's state.
        enemy.setPrevious(enemy.build());
        // These are read before being overwritten. previousMyPosition is null on a robot's first
        // scan, and in that case no shot is inferred.
        double previousMax = enemy.getMaxDistance();
        Point previousMyPosition = enemy.getOriginPosition();

        enemy.setHeading(event.getHeadingRadians());
        // Absolute bearing is our heading plus the relative bearing; a unit vector at that angle,
        // scaled by the distance and added to our position, gives the scanned robot's position.
        Point toEnemy = MathUtil.unitVector(event.getBearingRadians() + robot.getHeadingRadians()).scale(event.getDistance());
        Point myPosition = robot.getPosition().plus(toEnemy);
        enemy.setOriginPosition(myPosition);
        enemy.setClockwise(false);
        if (event.getVelocity() == 0)
        {
            // Stopped next to a wall: assume a wall hit and charge its damage.
            boolean nearWall = myPosition.getX() <= 20 || myPosition.getY() <= 20 ||
                    myPosition.getX() >= robot.getBattleFieldWidth() - 20 ||
                    myPosition.getY() >= robot.getBattleFieldHeight() - 20;
            if (nearWall)
            {
                // The velocity read here is still the previous scan's value, because setVelocity
                // comes later. The assumed impact speed is that plus 1, capped at 8, so a previous
                // speed of 6 gives 7 and wall damage of 7 / 2 - 1 = 2.5. The max keeps the stored
                // value from going below the scanned energy.
                double wallRam = Rules.getWallHitDamage(Math.min(Rules.MAX_VELOCITY,
                        Math.abs(enemy.getVelocity()) + 1));
                enemy.setMaxDistance(Math.max(enemy.getMaxDistance() - wallRam, event.getEnergy()));
            }
            // The clockwise flag marks a stop at a wall after a nonzero previous speed.
            if (nearWall && enemy.getVelocity() != 0)
            {
                enemy.setClockwise(true);
            }
        }
        enemy.setVelocity(event.getVelocity());

        // This is the energy drop since the last scan, after the hit, ram and wall corrections,
        // and a positive drop is a candidate shot.
        double dropped = enemy.getMaxDistance() - event.getEnergy();
        if (shieldZap)
        {
            // Example: a drop of exactly 0.1 at tick 10 sets zapFlag. A 2.1 drop at tick 11 is
            // then reduced to 2.0 and keeps the flag, since the scans are consecutive. A gap of
            // more than one tick clears the flag unless that drop is again 0.1.
            boolean endsInShield = Math.abs(dropped - 0.1) < 1e-9;
            // A 0.1 drop marks the drops on the following consecutive scans as carrying an extra 0.1.
            if (zapFlag && dropped >= 0.099999999)
            {
                dropped -= 0.1;
            }
            zapFlag = endsInShield || (zapFlag && dropped > 0 &&
                    lastScanTime == event.getTime() - 1);
            lastScanTime = event.getTime();
        }
        // With no earlier position or no positive drop, the fixed speed is reset to 0; a positive
        // drop that is not a legal power changes neither.
        if (previousMyPosition != null && dropped > 0)
        {
            double power = validPower(dropped);
            if (!Double.isNaN(power))
            {
                if (enemy.getMaxDistance() < 3.0)
                {
                    log.debug(String.format(Locale.ROOT,
                            "Enemy low-energy shot: energy %.3f power %.3f",
                            enemy.getMaxDistance(), power));
                }
                // The inferred shot starts from the previous scan's position and is dated one tick
                // before this scan.
                Bullet2 enemyBullet = new Bullet2(
                        event.getName(),
                        previousMyPosition,
                        power,
                        event.getTime() - 1);
                pendingEnemyShots.add(enemyBullet);
                ExchangeRates.recordOurShot(power);
                enemy.setFixedSpeed(power);
                // This is the gun heat after the shot, less one tick of cooling: power 2 gives 1 +
                // 2 / 5 - 0.1 = 1.3 with cooling 0.1.
                enemy.setMinDistance(Rules.getGunHeat(power) - robot.getGunCoolingRate());
            }
        }
        else {
            enemy.setFixedSpeed(0);
        }
        RoundStats.observeEnemyEnergy(previousMax, event.getEnergy());
        // The scanned energy becomes the baseline for the next scan's drop.
        enemy.setMaxDistance(event.getEnergy());
        fnh.mega.diagnostics.RoundStats.recordEnemy(event.getEnergy());
        enemy.setFireTime(event.getTime());
    }

    public void onSkippedTurn(SkippedTurnEvent event)
    {
        log.warning("Skipped Turn " + event.getSkippedTurn());
    }

    public void onStatus(StatusEvent event)
    {
        RobotStatus status = event.getStatus();
        WaveBuilder mine = enemies.computeIfAbsent(robot.getName(), s -> new WaveBuilder().setBotName(s));
        // primaryEnemy returns our wave as it stood before this status, cached or built before the
        // setters below run, and that becomes our previous state.
        mine.setPrevious(primaryEnemy());
        mine.setOriginPosition(new Point(status.getX(), status.getY()));
        mine.setMaxDistance(status.getEnergy());
        fnh.mega.diagnostics.RoundStats.recordOurs(status.getEnergy());
        mine.setHeading(status.getHeadingRadians());
        mine.setVelocity(status.getVelocity());
        mine.setFireTime(status.getTime());
        // Our own gun heat comes straight from the status, while each enemy's value is lowered by
        // one tick of cooling and floored at 0.
        mine.setMinDistance(status.getGunHeat());

        enemies.values().stream().filter(x -> !x.getBotName().equals(robot.getName())).forEach(x -> x.setMinDistance(Math.max(x.getMinDistance() - robot.getGunCoolingRate(), 0)));
        pendingEnemyShots.removeIf(e -> e.distanceAt(status.getTime()) > Math.max(robot.getBattleFieldWidth(), robot.getBattleFieldHeight()));
        // These are cleared last, so the next primaryEnemy and selectTarget calls rebuild from the
        // updated entries.
        closestCache = null;
        target = null;
    }

    public void resetEnemies()
    {
        // Clear the transient per-robot state.
        enemies.values().stream().forEach(x -> {
            x.setLateralOffset(0);
            x.setFixedSpeed(0);
            x.setStraight(false);
            x.setClockwise(false);
        });
    }

    public void onWin(WinEvent event)
    {
        log.debug("\u263A");
    }

    public void onRoundEnded(RoundEndedEvent event)
    {
    }

    public void onBattleEnded(BattleEndedEvent event)
    {
    }

    public double getFieldWidth()
    {
        return robot.getBattleFieldWidth();
    }

    public double getFieldHeight()
    {
        return robot.getBattleFieldHeight();
    }

    public void paint(Graphics2D g, boolean showWaves, boolean showBullets)
    {
        long time = robot.getTime();
        if (showWaves)
        {
            for (BulletWave wave : waves)
            {
                // Bullets that ShotGun reports as intercept bullets use WAVE_COLOR_OTHER, and all
                // others use WAVE_COLOR_ENEMY.
                wave.draw(g, time, getFieldWidth(), getFieldHeight(),
                        ShotGun.isInterceptBullet(wave.getBullet()) ? WAVE_COLOR_OTHER : WAVE_COLOR_ENEMY);
            }
        }
        if (showBullets)
        {
            pendingEnemyShots.forEach(e -> e.draw(g, time));
        }

    }

}
