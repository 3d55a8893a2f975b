package app.movement;

import fnh.a.e.aim.AngleRange;
import fnh.a.e.aim.FiringSolver;
import fnh.a.e.aim.ShieldTracer;
import fnh.a.e.aim.Wave;
import fnh.a.e.aim.WaveDanger;
import fnh.a.gunstats.PlanResult;

import java.util.List;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Shared gun logic for timing and choosing between enemy waves.
 *
 * <p>The chosen wave is the reachable one with the earliest hit time. For waves
 * whose line passes close to our predicted position we also check a small
 * sidestep to either side.
 */
final class WaveGun {

    /**
     * Reused by every check below; fireAngle, bestAngle and ticksToHit are read right after a
     * wouldHit call, so they describe the most recent call.
     */
    private final FiringSolver hitTester = new FiringSolver();
    private final AngleRange enemyMap = new AngleRange();
    private final MoveState waveState = new MoveState();
    private final Command commandBuffer = new Command();
    /**
     * Turn 0 and ahead 0 give a target speed of 0, so the one-tick prediction assumes we brake in
     * a straight line.
     */
    private static final Driver probe = (state, cmd) -> cmd.set(0, 0, Rules.MAX_VELOCITY);
    /**
     * Falls back to 1.0 when wiggleAmount is zero or negative, so the near-line test and the
     * sidesteps never use a zero width.
     */
    static final double safetyMargin = Sidestepper.wiggleAmount > 0 ? Sidestepper.wiggleAmount : 1.0;
    private final MoveState scratchState = new MoveState();
    private static final GunStats stats = new GunStats();

    /**
     * True when a reachable wave's travel line passes within safetyMargin of {@code start}.
     */
    boolean hasNearWave(Candidate c, List waves, MoveState start) {
        // No candidate or candidate wave means no wave can count as reachable.
        if (c == null || c.wave == null) return false;
        for (Wave w : (List<Wave>) waves) {
            if (w.isActive() && !w.isSpent()
                    && w.canReach(WaveDanger.waveDanger(w, c.wave, enemyMap), w.getAngle())
                    && lateralDistance(w, start) < safetyMargin) return true;
        }
        return false;
    }

    /** True when any active, unspent wave can reach the candidate. */
    boolean hasReachableWave(Candidate c, List waves) {
        if (c == null || c.wave == null) return false;
        for (Wave w : (List<Wave>) waves) {
            if (w.isActive() && !w.isSpent()
                    && w.canReach(WaveDanger.waveDanger(w, c.wave, enemyMap), w.getAngle())) return true;
        }
        return false;
    }

    /** Perpendicular distance from {@code s} to the wave's travel line through its origin. */
    static double lateralDistance(Wave w, MoveState s) {
        // Headings follow the Robocode convention, so the travel direction is (sin, cos).
        double sinA = Math.sin(w.getAngle());
        double cosA = Math.cos(w.getAngle());
        double dx = s.x - w.getOriginX();
        double dy = s.y - w.getOriginY();
        // Cross product of the offset with the travel direction. With angle 0 (travel along +y), a
        // point at dx=5, dy=10 gives 5.
        return Math.abs(dx * cosA - dy * sinA);
    }

    static String statsSummary() {
        return stats.summary();
    }

    /**
     * Predicts one tick ahead and marks the gun-eligible waves; when the predicted
     * position is close to a wave's line, also tests sidestep positions at
     * -/+ safetyMargin.
     */
    void updateWaves(List waves, MoveState start, int gunOffset, boolean allowRisk,
                     BattleField battle) {
        stats.updates++;
        // Prediction runs on a copy so the caller's start state is never moved.
        waveState.copyFrom(start);
        Physics.driveAndClamp(probe, start, commandBuffer);
        Physics.advance(waveState, commandBuffer, battle);
        for (Wave w : (List<Wave>) waves) {
            // Clears last tick's decision so only waves that pass this tick stay fired.
            w.setFired(false, 0);
            // Waves skipped here get tag 0 when risk is off, otherwise 2 when spent and 1 when hit
            // chance is below 0.3.
            if (!allowRisk || w.getHitChance() < 0.3 || w.isSpent()) {
                int tag = !allowRisk ? 0
                        : w.isSpent() ? 2 : 1;
                ShieldTracer.markTag(w, tag);
                continue;
            }
            stats.checked++;
            // Tested at the predicted time plus gunOffset, when the shot can actually leave.
            if (hitTester.wouldHit(w, w.getAngle(), waveState.x, waveState.y,
                    waveState.time + gunOffset, battle)) {
                w.setFired(true, hitTester.fireAngle());
                stats.fired++;
                ShieldTracer.markTag(w, 6);
                continue;
            }
            // Computed once and reused for both the sidestep test and the tag-4 fallback.
            boolean exposed = lateralDistance(w, waveState) < safetyMargin;
            // fireAngle on the next line comes from the sidestep that just hit.
            if (exposed && sideCheck(w, gunOffset, battle)) {
                w.setFired(true, hitTester.fireAngle());
                stats.fired++;
                ShieldTracer.markTag(w, 6);
            } else if (gunOffset > 0 && hitTester.wouldHit(w, w.getAngle(),
                    waveState.x, waveState.y, waveState.time, battle)) {
                stats.delayed++;
                ShieldTracer.markTag(w, 3);
            } else if (exposed) {
                stats.exposed++;
                ShieldTracer.markTag(w, 4);
            } else {
                stats.unreachable++;
                ShieldTracer.markTag(w, 5);
            }
        }
    }

    /**
     * True when a sidestep of safetyMargin to either side of the wave's line
     * would still be hit.
     */
    private boolean sideCheck(Wave w, int gunOffset, BattleField battle) {
        double cosA = Math.cos(w.getAngle());
        // (cos, -sin) is perpendicular to the travel direction (sin, cos), so the steps move
        // across the wave's line.
        double sinA = -Math.sin(w.getAngle());
        // dir takes -1 then +1: one sidestep on each side.
        for (int dir = -1; dir <= 1; dir += 2) {
            scratchState.copyFrom(waveState);
            scratchState.x += dir * safetyMargin * cosA;
            scratchState.y += dir * safetyMargin * sinA;
            if (hitTester.wouldHit(w, w.getAngle(), scratchState.x, scratchState.y,
                    scratchState.time + Math.max(1, gunOffset), battle)) return true;
        }
        return false;
    }

    /**
     * For each reachable wave that hits the predicted position, searches up to 40 ticks
     * ahead for the last offset that still hits; returns the smallest resulting time.
     */
    long earliestHitTime(Candidate c, List waves, BattleField battle) {
        // Reads waveState, so it only reflects the prediction made by the last updateWaves call.
        if (c == null || c.wave == null) return Long.MAX_VALUE;
        long earliest = Long.MAX_VALUE;
        for (Wave w : (List<Wave>) waves) {
            if (!w.isActive() || w.isSpent()
                    || !w.canReach(WaveDanger.waveDanger(w, c.wave, enemyMap), w.getAngle())) continue;
            if (!hitTester.wouldHit(w, w.getAngle(),
                    waveState.x, waveState.y, waveState.time, battle)) continue;
            // Invariant: offset lo hits (0 is checked above) and hi is treated as a miss; 41
            // itself is never tested.
            int lo = 0, hi = 41;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (hitTester.wouldHit(w, w.getAngle(), waveState.x, waveState.y,
                        waveState.time + mid, battle)) lo = mid; else hi = mid;
            }
            // If hits last through offset 12, this gives time + 11. If only offset 0 hits, it
            // gives one tick before waveState.time.
            earliest = Math.min(earliest, waveState.time + lo - 1);
        }
        return earliest;
    }

    /**
     * Best gun angle for the reachable wave with the earliest hit time that would hit
     * from {@code atState}, or NaN.
     */
    double bestGunAngle(Candidate c, List waves, MoveState atState, BattleField battle) {
        if (c == null || c.wave == null) return Double.NaN;
        long earliest = Long.MAX_VALUE;
        double best = Double.NaN;
        for (Wave w : (List<Wave>) waves) {
            // The test is >=, so on equal hit times the wave earlier in the list wins.
            if (!w.isActive() || w.isSpent() || w.getHitTime() >= earliest
                    || !w.canReach(WaveDanger.waveDanger(w, c.wave, enemyMap), w.getAngle())) continue;
            if (!hitTester.wouldHit(w, w.getAngle(),
                    atState.x, atState.y, atState.time, battle)) continue;
            earliest = w.getHitTime();
            best = hitTester.bestAngle();
        }
        return best;
    }

    /**
     * Pick the reachable wave with the earliest hit time that the current
     * position hits, returning {@code null} when none.
     */
    PlanResult chooseFireWave(Candidate c, List waves, MoveState start,
                                     double gunHeading, BattleField battle) {
        if (c == null || c.wave == null) return null;
        PlanResult out = null;
        long earliest = Long.MAX_VALUE;
        Wave bw = null;
        for (Wave w : (List<Wave>) waves) {
            if (!w.isActive() || w.isSpent()) continue;
            // Tag 8 is relative to the best found so far. A later wave with a smaller hit time
            // still replaces the current pick.
            if (w.getHitTime() >= earliest) {
                ShieldTracer.markTag(w, 8);
                continue;
            } else if (!w.canReach(WaveDanger.waveDanger(w, c.wave, enemyMap), w.getAngle())) {
                ShieldTracer.markTag(w, 7);
                continue;
            } else if (!hitTester.wouldHit(w, w.getAngle(),
                    start.x, start.y, start.time, battle)) {
                ShieldTracer.markTag(w, 5);
                continue;
            }
            bw = w;
            earliest = w.getHitTime();
            // Value is expected damage, hit chance times damage. The tick count is the rounded-up
            // travel time plus one.
            out = new PlanResult(hitTester.bestAngle(), hitTester.fireAngle(),
                    w.getHitChance() * w.getDamage(), w,
                    (long) Math.ceil(hitTester.ticksToHit()) + 1, Sidestepper.isStandingStill());
        }
        if (out != null) {
            ShieldTracer.markTag(bw, 9);
            stats.chosen++;
            // Counts choices the gun cannot turn to within a single tick.
            if (Math.abs(Utils.normalRelativeAngle(
                    out.angle - gunHeading)) > Rules.GUN_TURN_RATE_RADIANS) stats.outOfTurn++;
        }
        return out;
    }
}
