package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.mega.movement.bulletgain.BulletGainMeter;

import java.util.List;

/**
 * Generates surf-to-wave and orbit candidates, optional retreat candidates and a stop candidate.
 */
public final class SurfGenerator implements Generator {

    /** Values tried per orbit side; each one becomes its own candidate. */
    static final double[] DISTANCES = {8, 4};

    /** Threshold above which retreat candidates are offered. */
    static final double RETREAT_PURSUIT_DIST = ExperimentSwitches.getDouble("move.retreatPursuit", 3);

    /** Tilt passed to the retreat orbit driver. */
    static final double RETREAT_TILT = ExperimentSwitches.getDouble("move.retreatTilt", 1.2);

    /** Retreat candidates need pursuit enabled and the retreat switch on. */
    static final boolean RETREAT_ENABLED = BulletGainMeter.PURSUIT_ENABLED
            && ExperimentSwitches.getBoolean("move.retreat", true);

    @Override
    public void generate(MovePlanner b, List candidates) {
        double dx, dy;
        EndCondition end;
        if (b.nearestWave != null) {
            dx = b.nearestWave.getOrigin().getX();
            dy = b.nearestWave.getOrigin().getY();
            // With a wave, every segment ends on the outpaced condition for that wave's origin,
            // fire time and speed. Without a wave, segments end 20 ticks from now.
            end = EndCondition.outpaced(dx, dy, b.nearestWave.getFireTime(), b.nearestWave.speed());
        } else {
            dx = b.centerX;
            dy = b.centerY;
            end = EndCondition.afterTicks(b.state.time + 20);
        }
        // Computed once for the chosen origin and shared by every orbit candidate below.
        double distance = b.safeDistance(dx, dy);
        // The first word of each candidate name picks the CandidateRanker profile row, so these
        // prefixes must stay in its PROFILE_NAMES.
        String kind = b.nearestWave != null ? "surf" : "orbit";
        // Side -1 is named ccw and +1 cw. Each side pairs with every DISTANCES entry, giving four
        // candidates.
        for (int side = -1; side <= 1; side += 2) {
            for (double horizon : DISTANCES) {
                candidates.add(new Candidate(
                        kind + (side > 0 ? " cw " : " ccw ") + (int) horizon,
                        Plan.builder()
                                .add(new OrbitDriver(dx, dy, side, horizon, distance, b.board), end)
                                .fallback(b.createOrbit(side))));
            }
        }

        // Retreat candidates, one per orbit direction, when past the pursuit threshold or at close range.
        if (RETREAT_ENABLED && b.enabled && (b.maxNudge > RETREAT_PURSUIT_DIST || b.isCloseRange())) {
            for (int side = -1; side <= 1; side += 2) {
                // Retreat orbits the center rather than the wave origin, but it ends on the same
                // condition as the other candidates.
                candidates.add(new Candidate(
                        "retreat" + (side > 0 ? " cw" : " ccw"),
                        Plan.builder()
                                .add(new OrbitDriver(b.centerX, b.centerY, side, 8, 600, RETREAT_TILT, b.board), end)
                                .fallback(b.createOrbit(side))));
            }
        }

        // The stop candidate falls back to an orbit in the current orbit direction.
        int side = b.orbitDirection();
        candidates.add(new Candidate(kind + " stop",
                Plan.builder().add(StopMove.INSTANCE, end).fallback(b.createOrbit(side))));
    }
}
