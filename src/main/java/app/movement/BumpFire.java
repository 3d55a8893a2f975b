/*
 * Plans shots timed with a wall bump of the chosen trail, all in static state. Each review calls
 * beginWave (resets for a new tick, picks the bump power, sets fireTick), candidates are checked
 * with shouldBump, and recordOutcome on the chosen candidate sets bumpedNow and chosenIndex. The
 * gun then asks bumpPower and canBump, and registerBullet keeps offered bullets pending with their
 * power index and model hit rate. resolveBullet moves outcomes into per-target statistics that
 * steer later power choices; a round listener clears pending bullets and logs the totals.
 */
package app.movement;

import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.core.robot.RoundListeners;
import fnh.a.gunstats.FlightTimeHitModel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import robocode.Bullet;
import robocode.Rules;

/**
 * Bump fire: plans a shot timed with a wall bump of the dodge trail, picks the
 * bump power from per-target hit statistics, and records the outcomes.
 **/
public final class BumpFire {
  public static final boolean bumpFire = ExperimentSwitches.getBoolean("move.bumpFire", true);

  /**
   * Index 0 is the high power and index 1 the low one; every statistics array follows this order.
   */
  static final double[] bumpPowers = {ExperimentSwitches.getDouble("move.bumpPower",1.59), ExperimentSwitches.getDouble("move.bumpPowerLow",1.05) };

  //Below this many tries a power is credited with the prior excess.
  static final int exploreThreshold = ExperimentSwitches.getInt("move.bumpExplore",10);
  static final double priorExcess = ExperimentSwitches.getDouble("move.bumpPriorExcess",0.2);

  /**
   * z-score a power's excess hits must reach in z mode.
   **/
  static final double zScore = ExperimentSwitches.getDouble("move.bumpZ",1.0);
  static final boolean ucbMode = !ExperimentSwitches.getString("move.bumpTest","ucb").equals("z");
  static final double ucbWeight = ExperimentSwitches.getDouble("move.bumpUcb",1.0);

  //Whether the gain is charged with the power spent and the shot it replaces.
  static final boolean powerCost = ExperimentSwitches.getBoolean("move.bumpPowerCost",true);

  //Subtracted from each power's expected excess hit rate.
  static final double margin = ExperimentSwitches.getDouble("move.bumpMargin",0.05);

  /**
   * Target → array of four entries per power: tries, hits, summed expected hit rate, summed
   * variance.
   */
  private static final Map valuesByTarget = new HashMap();
  private static final Map pendingShots = new HashMap(); //bullet -> {chosen power index, expected hit rate}
  private static long plannedShots, hiddenShots, bumpHits, unbumped;
  private static String currentTarget;
  /**
   * fireTick −1 means no bump is planned.
   */
  private static long waveTick, fireTick = -1;
  private static boolean bumpActive;
  private static double bulletPower;
  private static Bullet trackedBullet; //null unless the registered shot was offered
  private static boolean bumpedNow;
  /**
   * chosenIndex −1 means no power is chosen; lastIndex keeps the choice in force when a bullet was
   * active at the start of a wave.
   */
  private static int bestPowerIndex, chosenIndex = -1, lastIndex = -1;
  private static double bestGain;
  /**
   * NaN until set; the power cost applies only once this is at least 0.1 and the enemy power is
   * known.
   */
  private static double ownPower = Double.NaN;
  private static double enemyPower = Double.NaN;

  static {
    if (bumpFire) {
      RoundListeners.addPermanentListener(r -> {
        pendingShots.clear();
        if (Logger.enabled) Logger.getInstance().debug("BumpFire planned " + plannedShots + " hidden shots " + hiddenShots + " hits " + bumpHits + " unbumped " + unbumped + " " + statsSummary());
      });
    }
  }

  /**
   * Registers a fired bullet; an offered one is kept pending until its outcome is known.
   * @return whether the bump allowed this power
   **/
  public static boolean registerBullet(Bullet bullet,double power,double ownGain,long tick) {
    if (!bumpFire) return false;
    // Decided before any state changes, against the current bump.
    boolean offered = canBump(power);
    bumpActive = true;
    bulletPower = power;
    trackedBullet = offered ? bullet : null;
    BumpFire.waveTick = tick;
    if (offered && bullet != null) {
      hiddenShots++;
      // A null bullet is never stored, so it never reaches the statistics.
      pendingShots.put(bullet,new double[] { chosenIndex, FlightTimeHitModel.nearModel.hitProbabilityAtDistance(ownGain,power) });
    }
    return offered;
  }

  public static void setOwnPower(double power) { ownPower = power; }

  /**
   * Start of a wave review: drops a shot from an older tick, picks the bump power and sets the fire tick.
   **/
  static void beginWave(long tick,String target,double ownGain,double turnRate,boolean bumpAllowed,double enemyPower) {
    BumpFire.enemyPower = enemyPower;
    // A bullet registered on another tick no longer counts as active.
    if (tick != waveTick) {
      bumpActive = false;
      trackedBullet = null;
    }
    if (bumpActive) lastIndex = chosenIndex;
    waveTick = tick;
    currentTarget = target;
    bumpedNow = false;
    chooseBumpPower();
    if (!bumpFire || target == null || !bumpAllowed) fireTick = -1;
    else if (bumpActive) fireTick = tick;
    else {
      // Example: ownGain 30 and turnRate 14 give ceil(2.14) = 3, so fireTick is tick + 3; at least
      // one tick ahead.
      long ticks = Math.max(1,(long)Math.ceil(ownGain/turnRate-1e-9));
      fireTick = tick+ticks;
    }
  }

  /** Path index of the fire tick, or -1 if there is none. */
  static int bumpIndex() { return fireTick < 0 ? -1 : (int)(fireTick-waveTick+1); }

  /**
   * Whether the trail bumps a wall at the fire tick, coming in at speed 4 or more
   * and, before that, accelerating.
   **/
  static boolean shouldBump(Path chrono) {
    // Example: fireTick three ticks ahead gives index 4; an active bullet (fireTick = tick) gives
    // index 1.
    int dit = bumpIndex();
    if (dit < 1 || dit >= chrono.count()) return false;
    // An active bullet heavier than the power last chosen rules out a bump.
    if (bumpActive && (lastIndex < 0 || bulletPower > bumpPowers[lastIndex] + 1e-9)) return false;
    if (!chrono.isWallAt(dit)) return false;
    if (chrono.elapsedAt(dit) > 0) return false;
    var speed = Math.abs(chrono.velocityAt(dit - 1));
    // Arrival speed must be at least 4, with a small tolerance.
    if (speed < 3.999999999) return false;
    // Accelerating into the wall: the tick before had a lower speed, or there is no such tick.
    return dit < 2 || Math.abs(chrono.velocityAt(dit - 2)) < speed - 1e-9;
  }

  static double bestGain() { return bestGain; }

  private static void chooseBumpPower() {
    double[] values = (double[])valuesByTarget.get(currentTarget);
    bestPowerIndex = 0;
    bestGain = 0;
    for (int p = 0; p < bumpPowers.length; p++) {
      // Damage plus hit bonus for a hit with this power.
      double bothGotHit = Rules.getBulletDamage(bumpPowers[p]) + Rules.getBulletHitBonus(bumpPowers[p]);
      // Without statistics this is 0.2 − 0.05 = 0.15; with the default powers 1.59 gains about
      // 1.85 against 1.12 for 1.05.
      double realizedHits = Math.max(0, expectedGain(values,p) - margin);
      double gain = realizedHits * bothGotHit;
      if (powerCost && ownPower >= 0.1 && !Double.isNaN(enemyPower)) {
        double baseline = FlightTimeHitModel.nearModel.hitProbabilityAtDistance(enemyPower,ownPower);
        // Hit chance at the bump power plus the excess, capped at 1.
        double withBump = Math.min(1,FlightTimeHitModel.nearModel.hitProbabilityAtDistance(enemyPower,bumpPowers[p]) + expectedGain(values,p) - margin);
        // Net value of the shot the bump replaces: its expected damage and bonus less its power.
        double damageSwing = baseline*(Rules.getBulletDamage(ownPower) + Rules.getBulletHitBonus(ownPower)) - ownPower;
        gain = Math.max(0,withBump*bothGotHit - bumpPowers[p] - damageSwing);
      }
      // Only a strictly larger gain replaces, so ties keep the lower index, and with every gain 0
      // index 0 is kept with bestGain 0.
      if (gain > bestGain) { bestGain = gain; bestPowerIndex = p; }
    }
  }

  /**
   * Expected excess hit rate of a power: the prior while exploring, then an
   * upper confidence bound, or in z mode the mean excess once it is significant.
   **/
  static double expectedGain(double[] values, int powerIndex) {
    // Unseen targets and powers tried fewer than exploreThreshold times get the prior.
    double tries = values == null ? 0 : values[4*powerIndex];
    if (tries < exploreThreshold) return priorExcess;

    double hits = values[4*powerIndex+1] - values[4*powerIndex+2];
    // Example: 20 tries, 8 hits, expected sum 6 and variance 4 give (2 + 2)/20 = 0.2.
    if (ucbMode) return (hits + ucbWeight*Math.sqrt(values[4*powerIndex+3]))/tries;

    // Same numbers in z mode: z = 2/2 = 1 meets the default 1.0, so 0.1 is returned; below it, 0.
    return hits/Math.sqrt(Math.max(values[4*powerIndex+3],1e-9)) >= zScore
        ? hits/tries : 0;
  }

  private static String statsSummary() {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry e : (Set<Map.Entry>)valuesByTarget.entrySet()) {
      double[] values = (double[])e.getValue();
      for (int p = 0; p < bumpPowers.length; p++) {
        // Powers never tried are left out.
        if (values[4*p] == 0) continue;

        sb.append(String.format(Locale.ROOT,"%s@%.2f n %.0f hits %.0f expected %.1f z %.2f; ",
            e.getKey(),bumpPowers[p],values[4*p],values[4*p+1],values[4*p+2],
            (values[4*p+1]-values[4*p+2])/Math.sqrt(Math.max(values[4*p+3],1e-9))));
      }
    }
    return sb.toString();
  }

  /**
   * Records whether the chosen candidate bumps at the fire tick, and keeps or drops the chosen power.
   **/
  static void recordOutcome(Candidate myEstimate) {
    if (!bumpFire || myEstimate == null || myEstimate.wave == null) return;
    boolean bump = shouldBump(myEstimate.wave);
    // A bump counts only when the fire tick lies after the wave tick, never for an active bullet.
    bumpedNow = bump && fireTick > waveTick;
    // A new power is taken when the fire tick is two or more ticks ahead or none is chosen;
    // exactly one tick ahead the earlier choice stands.
    if (bumpedNow && (fireTick > waveTick + 1 || chosenIndex < 0)) chosenIndex = bestPowerIndex;
    else if (!bumpedNow) chosenIndex = -1;
    if (bump) plannedShots++;
    if (bumpActive && trackedBullet != null) {
      // The tracked bullet counts as unbumped when the plan no longer bumps now; clearing it
      // counts it once.
      if (!bump || fireTick != waveTick) unbumped++;
      trackedBullet = null;
    }
  }

  /** Bump power for the shot, or NaN if there is no bump. */
  public static double bumpPower() {
    return bumpFire && bumpedNow && chosenIndex >= 0 ? bumpPowers[chosenIndex] : Double.NaN;
  }

  /** Whether a shot of this power fits the current bump. */
  public static boolean canBump(double bulletPower) {
    return bumpFire && bumpedNow && chosenIndex >= 0 && bulletPower <= bumpPowers[chosenIndex] + 1e-9;
  }

  public static boolean isBumping() {
    return bumpFire && bumpedNow && chosenIndex >= 0;
  }

  static void resolveBullet(Bullet bullet,boolean bumped,boolean ownShotFired) {
    // Removing the entry makes each bullet count once.
    double[] sent = (double[])pendingShots.remove(bullet);
    if (sent == null || !ownShotFired || currentTarget == null) return;

    // Credited to the target current when the outcome arrives.
    double[] values = (double[])valuesByTarget.computeIfAbsent(currentTarget,t -> new double[4*bumpPowers.length]);
    int slot = 4*(int)sent[0];
    double expected = sent[1];
    values[slot]++;
    if (bumped) values[slot+1]++;

    values[slot+2] += expected;
    // Variance of a single hit-or-miss shot, p(1 − p), summed for the z test and the confidence
    // bound.
    values[slot+3] += expected*(1-expected);
    if (bumped) bumpHits++;
  }
}
