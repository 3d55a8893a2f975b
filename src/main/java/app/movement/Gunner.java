/*
 * Decides, for a list of candidate shots, which ones the gun should fire and which single shot is
 * best, using one HitChecker that tests a candidate's angle from a given position and tick.
 * assignShots copies our state into gunState and advances it one braking tick; earliestHitTime and
 * canHitWithOffset later read that gunState, so they see the state from the latest assignShots
 * call. aimAngle and pickBestShot instead test from the caller's current state. The wave-gated
 * queries need a planner Candidate with a path and only consider active, non-ignored candidates that cover
 * their projection onto that wave. The counters live in a static Stats shared by every Gunner and
 * are read through statsSummary.
 */
package app.movement;

import fnh.gun.stats.Rating;
import fnh.a.e.aim.AngleRange;
import fnh.a.e.aim.Candidate;
import fnh.a.e.aim.HitChecker;
import fnh.a.e.aim.Projector;
import fnh.a.e.aim.ShieldTracer;

import java.util.Iterator;
import java.util.List;

import robocode.Rules;
import robocode.util.Utils;

/**
 * Gun aiming against the {@link Candidate} objects.
 * Scratch fields are reused in {@link #canHitWithOffset}
 * so the hot path does not allocate.
 */
final class Gunner {

    /**
     * Shared by every query; score, aimAngle and flightTime are read right after a successful hits
     * call, so they describe that candidate only if no other hits call comes in between.
     */
    private final HitChecker hitChecker = new HitChecker();
    /**
     * Reused third argument to Projector.project in every wave-gated query; Gunner never reads it
     * itself.
     */
    private final AngleRange enemies = new AngleRange();
    /**
     * Written only by assignShots.
     */
    private final RobotState gunState = new RobotState();  /* our state advanced one tick */
    /**
     * Filled by aimDrive through Kinematics.applyDrive and then consumed by Kinematics.advance for
     * the one-tick step.
     */
    private final MoveCommand command = new MoveCommand();

    /**
     * No turn, zero distance ahead and a max velocity of 8, so the one-tick step brakes toward
     * zero, e.g. velocity 6 becomes 4.
     */
    private static final Driver aimDrive = (RobotState state, MoveCommand cmd) -> cmd.set(0, 0, 8.0D);

    /** Lateral offset tried on each side of a candidate's ray; the wiggle amount when one is set. */
    static final double hitRadius = StillMovement.wiggleAmount > 0.0D ? StillMovement.wiggleAmount : 1.0D;

    /** Reused scratch to avoid allocation in {@link #canHitWithOffset}. */
    private final RobotState scratch = new RobotState();

    /**
     * Static, so the counters accumulate across all Gunner instances.
     */
    private static final Stats stats = new Stats();

    /**
     * Retries a near miss from two positions shifted hitRadius to each side of gunState, across
     * the candidate's direction, and returns true on the first side that hits.
     */
    private boolean canHitWithOffset(Candidate cand, int offset, Battlefield field) {
        /* try both sides of the robot across the fire angle */
        double cosA = Math.cos(cand.angle());
        // Negating the sine gives (cos A, -sin A), perpendicular to the travel direction (sin A,
        // cos A) that lateralDistance also uses.
        double sinA = -Math.sin(cand.angle());
        for (int side = -1; side <= 1; side += 2) {
            // Restarting from gunState for each side keeps the second shift from being added on
            // top of the first.
            scratch.copyFrom(gunState);
            scratch.x += side * hitRadius * cosA;
            scratch.y += side * hitRadius * sinA;
            // The tick is at least one ahead: with offset 0 and gunState.time 201 the test uses
            // tick 202.
            if (hitChecker.hits(cand, cand.angle(), scratch.x, scratch.y, scratch.time + Math.max(1, offset), field)) return true;
        }
        return false;
    }

    /**
     * Like hasShot, but a covering candidate must also pass within hitRadius of me's position,
     * measured across its ray.
     */
    boolean hasNearShot(app.movement.Candidate risk, List cands, RobotState me) {
        if (risk == null || risk.wave == null) return false;
        for (Iterator bulletIter = cands.iterator(); bulletIter.hasNext(); ) {
            Candidate b = (Candidate) bulletIter.next();
            if (!b.isActive() || b.isIgnored()) continue;
            // The projected value is tested against the candidate's own angle; candidates that
            // don't cover it are skipped entirely.
            AngleRange f = Projector.project(b, risk.wave, enemies);
            if (!b.covers(f, b.angle())) continue;
            if (lateralDistance(b, me) < hitRadius) return true;
        }
        return false;
    }

    /**
     * True as soon as any active, non-ignored candidate covers its projection on the target wave;
     * no hit test and no distance check.
     */
    boolean hasShot(app.movement.Candidate risk, List cands) {
        if (risk == null || risk.wave == null) return false;
        for (Iterator bulletIter = cands.iterator(); bulletIter.hasNext(); ) {
            Candidate b = (Candidate) bulletIter.next();
            if (!b.isActive() || b.isIgnored()) continue;
            AngleRange f = Projector.project(b, risk.wave, enemies);
            if (b.covers(f, b.angle())) return true;
        }
        return false;
    }

    /** Perpendicular distance from a point to a candidate's ray. */
    static double lateralDistance(Candidate cand, RobotState state) {
        // Cross product of the offset from the ray origin with the unit direction (sin A, cos A);
        // e.g. angle 0, origin (100,100), point (103,200) gives |3*1 - 100*0| = 3. The ray counts
        // as an infinite line, so points behind the origin can also measure as close.
        double sinA = Math.sin(cand.angle());
        double cosA = Math.cos(cand.angle());
        return Math.abs((state.x - cand.originX()) * cosA - (state.y - cand.originY()) * sinA);
    }

    static String statsSummary()
    {
        return stats.summary();
    }

    /** Assign fire decision onto every candidate. Mutates each candidate. */
    void assignShots(List cands, RobotState me, int gunCooling, boolean fireEnabled, Battlefield field) {
        // Counted once per call; the other counters are per candidate.
        stats.calls++;
        /* advance a copy of our state by one tick */
        gunState.copyFrom(me);
        // The drive is computed from me, which equals gunState at this point, and the command is
        // applied only to the copy, so me is left unchanged.
        Kinematics.applyDrive(aimDrive, me, command);
        Kinematics.advance(gunState, command, field);

        // Every candidate gets setShot called, so no fire flag from the previous turn survives.
        // The branches below are tried in order, and each path traces exactly one code.
        for (Iterator candIter = cands.iterator(); candIter.hasNext(); ) {
            final Candidate cand = (Candidate) candIter.next();
            cand.setShot(false, 0.0D);
            // Candidates with weight under 0.3 are skipped. The reason order is fire disabled,
            // then ignored, then low weight, so a low-weight ignored candidate is traced as
            // ignored.
            if (!fireEnabled || cand.weight() < 0.3D || cand.isIgnored()) {
                int reason;
                if (!fireEnabled)
                    reason = 0;
                else
                if (cand.isIgnored())
                    reason = 2;
                else
                    reason = 1;
                ShieldTracer.traceSlot(cand, reason);
                continue;
            }
            // Counts only candidates that reach the hit test.
            stats.checked++;
            // Tests from the braked one-tick position at the tick the gun is ready, e.g.
            // gunCooling 3 with gunState.time 201 tests tick 204.
            if (hitChecker.hits(cand, cand.angle(), gunState.x, gunState.y, gunState.time + gunCooling, field)) {
                cand.setShot(true, hitChecker.score());
                stats.fired++;
                ShieldTracer.traceSlot(cand, 6);
                continue;
            }
            // Near means the braked position lies within hitRadius of the candidate's line. This
            // decides both the sideways retry and the near-miss bucket below.
            boolean nearShot = lateralDistance(cand, gunState) < hitRadius;
            // The score comes from the last successful hits call inside canHitWithOffset, and the
            // trace code is the same as for a direct hit.
            if (nearShot && canHitWithOffset(cand, gunCooling, field)) {
                cand.setShot(true, hitChecker.score());
                stats.fired++;
                ShieldTracer.traceSlot(cand, 6);
                continue;
            }
            // Only reached when neither test hit at the ready tick; a hit at the current tick
            // means heat alone blocked the shot. With gunCooling 0 this is skipped, since it would
            // repeat the first test.
            if (gunCooling > 0 && hitChecker.hits(cand, cand.angle(), gunState.x, gunState.y, gunState.time, field)) {
                stats.heatBlocked++;
                ShieldTracer.traceSlot(cand, 3);
                continue;
            }
            // The rest split into near misses and plain misses by the lateral test computed above.
            if (nearShot) {
                stats.nearMisses++;
                ShieldTracer.traceSlot(cand, 4);
                continue;
            }
            stats.misses++;
            ShieldTracer.traceSlot(cand, 5);
        }
    }

    /**
     * Over all hitting candidates, the smallest last hitting tick (searched up to 40 ticks ahead) minus one,
     * or Long.MAX_VALUE.
     */
    long earliestHitTime(app.movement.Candidate risk, List cands, Battlefield field) {
        // Reads gunState, so it reflects the latest assignShots call; the wave filter is the same
        // as in hasShot.
        if (risk == null || risk.wave == null) return Long.MAX_VALUE;
        long earliest = Long.MAX_VALUE;
        for (int bulletIdx = 0; bulletIdx < cands.size(); bulletIdx++) {
            Candidate cand = (Candidate) cands.get(bulletIdx);
            if (!cand.isActive() || cand.isIgnored()) continue;
            AngleRange f = Projector.project(cand, risk.wave, enemies);
            if (!cand.covers(f, cand.angle())) continue;
            // Candidates that miss at gunState.time are skipped, which also guarantees that offset
            // 0 hits before the search starts.
            if (!hitChecker.hits(cand, cand.angle(), gunState.x, gunState.y, gunState.time, field)) continue;
            /* binary search over [t, t+40] */
            int lo = 0, hi = 41;
            while (hi - lo > 1) {
                int mid = (lo + hi) >>> 1;
                if (hitChecker.hits(cand, cand.angle(), gunState.x, gunState.y, gunState.time + mid, field)) lo = mid;
                else hi = mid;
            }
            earliest = Math.min(earliest, gunState.time + lo - 1L);
        }
        return earliest;
    }

    /** Gun angle of the hitting candidate with the lowest time. NaN if none. */
    double aimAngle(app.movement.Candidate risk, List cands, RobotState me, Battlefield field) {
        // Tests from me's current position and tick, not from the advanced gunState.
        if (risk == null || risk.wave == null) return Double.NaN;
        long bestT = Long.MAX_VALUE;
        double bestA = Double.NaN;
        for (Iterator it = cands.iterator(); it.hasNext(); ) {
            Candidate cand = (Candidate) it.next();
            // A later candidate wins only with a strictly smaller time, so ties keep the first in
            // list order; the early skip also saves its projection and hit test.
            if (!cand.isActive() || cand.isIgnored() || cand.time() >= bestT) continue;
            AngleRange f = Projector.project(cand, risk.wave, enemies);
            if (!cand.covers(f, cand.angle())) continue;
            if (hitChecker.hits(cand, cand.angle(), me.x, me.y, me.time, field)) {
                bestT = cand.time();
                // Read right after the successful hits call, so the angle belongs to this
                // candidate.
                bestA = hitChecker.aimAngle();
            }
        }
        return bestA;
    }

    /** Pick the single best shot for the gun. Returns null if no candidate hits. */
    Rating pickBestShot(app.movement.Candidate risk, List cands, RobotState me, double gunBearing, Battlefield field) {
        // Uses the same earliest-time selection as aimAngle, but traces why each candidate was
        // passed over and builds a Rating for each new best.
        if (risk == null || risk.wave == null) return null;
        Rating rating = null;
        long earliest = Long.MAX_VALUE;
        Candidate bulletOfHit = null;
        for (int bulletIdx = 0; bulletIdx < cands.size(); bulletIdx++) {
            Candidate cand = (Candidate) cands.get(bulletIdx);
            if (!cand.isActive() || cand.isIgnored()) continue;
            if (cand.time() >= earliest) { ShieldTracer.traceSlot(cand, 8); continue; }
            AngleRange f = Projector.project(cand, risk.wave, enemies);
            if (!cand.covers(f, cand.angle())) { ShieldTracer.traceSlot(cand, 7); continue; }
            if (!hitChecker.hits(cand, cand.angle(), me.x, me.y, me.time, field)) { ShieldTracer.traceSlot(cand, 5); continue; }
            earliest = cand.time();
            bulletOfHit = cand;
            // Built for each improvement, not just the final winner, from the aim angle, hit
            // score, weight times scale, the candidate, the flight time rounded up plus one tick,
            // and whether we stand still; e.g. flightTime 12.3 gives 14.
            rating = new Rating(hitChecker.aimAngle(), hitChecker.score(),
                cand.weight() * cand.scale(),
                cand, (long) Math.ceil(hitChecker.flightTime()) + 1L, StillMovement.isStandingStill());
        }
        // Only the final winner gets the pick trace.
        if (rating != null) {
            ShieldTracer.traceSlot(bulletOfHit, 9);
            stats.picked++;
            // Counts picks whose shortest signed turn from the current gun bearing exceeds one
            // tick's gun turn rate of 20 degrees; e.g. a gap of 0.5 rad, about 29 degrees, counts.
            if (Math.abs(Utils.normalRelativeAngle(rating.angle - gunBearing)) > Rules.GUN_TURN_RATE_RADIANS)
                stats.slowTurns++;
        }
        return rating;
    }
}
