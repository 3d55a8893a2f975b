/*
 * Scores each movement candidate by how much its path end changes a value relative to our current
 * position. start must be called once per turn before any value call: it settles the previous
 * turn's spread and cost statistics, sets the active and offline mode, and clears the baseline.
 * The first value call of a turn then computes the baseline, and every later candidate is scored
 * against it. Online mode uses the exchange model with both sides' miss chances. Offline mode uses
 * the expected damage at the simulated or endpoint distance.
 */
package fnh.aim.gain;

import app.movement.Candidate;
import app.movement.Contributor;
import app.movement.Surfer;
import app.movement.Path;
import fnh.a.gunstats.FlightTimeHitModel;
import fnh.a.gunstats.ExchangeRates;
import fnh.a.gunstats.HitProbabilityModel;
import fnh.a.tracking.Wave;
import fnh.mega.diagnostics.Logger;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.Locale;

/**
 * Race exchange movement term. Scores the change in the exchange model's
 * value at a candidate's path end against the current position; offline, it
 * scores the change in expected damage by distance instead.
 */
public final class Flags implements Contributor {

    /** Scale applied to the exchange spread. */
    public static final double exchangeScale =
            0.0075 * ExperimentSwitches.getDouble("move.exchangeScale", 1.0);

    /**
     * When off, distance is measured at the path endpoint instead of being
     * simulated.
     */
    public static final boolean pursuitEnabled = ExperimentSwitches.getBoolean("move.pursuit", true);

    /**
     * Created on the first online start and updated every online turn after that.
     */
    private HitProbabilityModel model;
    private boolean active;
    /**
     * Reset to NaN each turn and computed by the first value call, so all candidates in a turn share
     * one reference point.
     */
    private double baseline;

    // Per-turn spread and cost statistics.
    private int evalCount;
    /**
     * Lowest and highest raw spread seen this turn; finishTick adds their difference to spreadSum.
     */
    private double minSpread;
    private double maxSpread;
    private long lastCost;
    /**
     * Static totals over all turns; report divides them by ticks.
     */
    private static long ticks;
    private static double spreadSum;
    private static long totalCost;
    private static long worstCost;

    @Override
    public String name() {
        return "nextExchange";
    }

    /**
     * Opens scoring for the turn: settles the previous turn's statistics and,
     * when online, updates the exchange model.
     */
    public void start(Wave target, double ourEnergy, double coolingRate, boolean online) {
        // Settles the previous turn before the new state overwrites active and the counters.
        finishTick();
        // Inactive when the scale is zero or the target has no energy; value then returns 0.
        active = exchangeScale != 0 && target != null && target.getEnergy() > 0;
        offline = !online;
        if (!active) {
            return;
        }
        if (offline) {
            baseline = Double.NaN;
            return;
        }
        long started = System.nanoTime();
        if (model == null) {
            model = new HitProbabilityModel(coolingRate);
        }
        // Moves the model to our and the target's current energy before any candidate is valued.
        model.setEnergies(ourEnergy, target.getEnergy());
        baseline = Double.NaN;
        // lastCost starts with the update time, and value adds each candidate's cost to it.
        lastCost = System.nanoTime() - started;
    }

    private boolean offline;

    @Override
    public double value(Candidate candidate, Surfer surfer) {
        if (!active) {
            return 0;
        }
        if (offline) {
            // expected damage relative to our current distance
            if (Double.isNaN(baseline)) {
                // Expected damage at our current distance is the offline reference.
                baseline = ExchangeRates.expectedDamage(surfer.me.distanceTo(surfer.centerX, surfer.centerY));
            }
            // Greater expected damage lowers the score; for example, a rise of 0.2 over the
            // baseline gives -1.0.
            return -5 * (ExchangeRates.expectedDamage(pathDistance(candidate.getWave(), surfer)) - baseline);
        }
        long started = System.nanoTime();
        // Exchange value at the current position.
        if (Double.isNaN(baseline)) {
            baseline = model.hitProbability(surfer.me.distanceTo(surfer.centerX, surfer.centerY),
                    conditionedMiss(surfer.me.x, surfer.me.y, surfer),
                    hindsightMiss(surfer.me.x, surfer.me.y, surfer));
        }
        Path path = candidate.getWave();
        // The path end is the trail's last entry, so the trail must not be empty.
        int last = path.count() - 1;
        double spread = model.hitProbability(pathDistance(path, surfer),
                conditionedMiss(path.xAt(last), path.yAt(last), surfer),
                hindsightMiss(path.xAt(last), path.yAt(last), surfer)) - baseline;
        // The first candidate of a turn seeds both min and max.
        if (evalCount++ == 0) {
            maxSpread = spread;
            minSpread = spread;
        }
        minSpread = Math.min(minSpread, spread);
        maxSpread = Math.max(maxSpread, spread);
        lastCost += System.nanoTime() - started;
        return exchangeScale * spread;
    }

    /** Miss chance of a shot from the given position at the enemy position. */
    private static double conditionedMiss(double interimX, double interimY, Surfer surfer) {
        if (!FlightTimeHitModel.wallTermEnabled) {
            return 0;
        }
        // Passes the robot's position as the shooter and the surfer's center as the aim point,
        // with 14 as the fifth argument.
        return 1 - FlightTimeHitModel.inBoundsFraction(interimX, interimY,
                surfer.centerX, surfer.centerY, 14,
                surfer.field.getWidth(), surfer.field.getHeight());
    }

    /** Miss chance of the enemy's shot at the given position. */
    private static double hindsightMiss(double interimX, double interimY, Surfer surfer) {
        if (!FlightTimeHitModel.wallTermEnabled) {
            return 0;
        }
        // The roles are swapped: the surfer's center shoots at the given position, with the
        // bullet speed from ExchangeRates.bulletSpeed.
        return 1 - FlightTimeHitModel.inBoundsFraction(surfer.centerX, surfer.centerY, interimX, interimY,
                ExchangeRates.bulletSpeed(), surfer.field.getWidth(), surfer.field.getHeight());
    }

    /**
     * Distance to the enemy at the end of the path, simulated by the surfer
     * when pursuit is enabled.
     */
    private static double pathDistance(Path path, Surfer surfer) {
        // With pursuit off, the distance is a straight line from the last trail point to the
        // surfer's center.
        if (!pursuitEnabled) {
            int last = path.count() - 1;
            return Math.hypot(path.xAt(last) - surfer.centerX, path.yAt(last) - surfer.centerY);
        }
        return surfer.simulatedDistance(path);
    }

    private void finishTick() {
        // A turn with no evaluations, or an inactive one, adds nothing but still resets the count.
        if (!active || evalCount == 0) {
            evalCount = 0;
            return;
        }
        ticks++;
        spreadSum += maxSpread - minSpread;
        totalCost += lastCost;
        worstCost = Math.max(worstCost, lastCost);
        evalCount = 0;
    }

    /** Logs the accumulated exchange statistics. */
    public void report() {
        // Settles the running turn first, so its statistics are included.
        finishTick();
        double spread = ticks == 0 ? 0 : spreadSum / ticks;
        if (Logger.enabled) {
            Logger.getInstance().debug(String.format(Locale.ROOT,
                    "Race exchange: ticks %d, mean spread %.4f, raw spread %.4f, "
                            + "cost mean %.1f us worst %.1f us, best power by "
                            + "distance bin%s",
                    ticks, exchangeScale * spread, spread,
                    ticks == 0 ? 0 : totalCost / 1000.0 / ticks, worstCost / 1000.0,
                    HitProbabilityModel.describeBins()));
        }
    }
}
