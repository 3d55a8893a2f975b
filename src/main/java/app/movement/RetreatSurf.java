/*
 * Fills the candidate list for one decision. With a nearest wave, candidates orbit the wave source
 * and keep their first leg until the wave has passed them; otherwise they orbit the center
 * for 20 ticks. Every plan ends in q.createOrbit for its sign, and all candidates from one call
 * share a single StopCondition object.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.aim.gain.Flags;

import java.util.List;

/**
 * The default candidate pack: surf (or orbit without a wave) both ways at each
 * distance, retreat both ways when enabled and called for, and a stop.
 */
public final class RetreatSurf implements CandidateGenerator {
    /**
     * Each distance is used in both directions, giving four surf or orbit candidates.
     */
    static final double[] surfDistances = {8, 4};

    /**
     * Needs both the pursuit flag and the setting.
     */
    static final boolean retreatEnabled = Flags.pursuitEnabled && ExperimentSwitches.getBoolean("move.retreat", true);
    //Displacement above which retreat candidates are added.
    static final double retreatPursuit = ExperimentSwitches.getDouble("move.retreatPursuit", 3.0);
    //Tilt passed to the retreat orbits.
    static final double retreatTilt = ExperimentSwitches.getDouble("move.retreatTilt", 1.2);

    @Override
    public void generate(Surfer q, List out) {
        fnh.a.e.aim.Candidate wave = q.nearestWave;
        double aimX, aimY;
        StopCondition snapshot;
        if (wave != null) {
            aimX = wave.originX();
            aimY = wave.originY();
            // Ends the first leg once the wave from its source has passed us.
            snapshot = StopCondition.untilOutrun(aimX, aimY, wave.fireTime(), wave.speed());
        } else {
            aimX = q.centerX;
            aimY = q.centerY;
            snapshot = StopCondition.untilTick(q.me.time + 20);
        }
        // One base angle, clamped by the surfer, serves every orbit below.
        double baseAngle = q.clampedRangeTo(aimX, aimY);
        String activity = wave != null ? "surf" : "orbit";
        for (int sign = -1; sign <= 1; sign += 2) {
            for (double distance : surfDistances) {
                var orbit = new Orbit(aimX, aimY, sign, distance, baseAngle, q.field);
                var per = Plan.builder().add(orbit, snapshot).build(q.createOrbit(sign));
                // Names read like "surf cw 8" or "orbit ccw 4".
                out.add(new Candidate(activity + (sign > 0 ? " cw " : " ccw ") + (int) distance, per));
            }
        }
        // Retreats are added only around a fixed center, when the surfer has moved more than
        // retreatPursuit or is at close range.
        if (retreatEnabled && q.fixedCenter && (q.maxDisplacement > retreatPursuit || q.isCloseRange())) {
            for (int sign = -1; sign <= 1; sign += 2) {
                // Retreats always orbit the center at distance 8 with retreatTilt, whatever the
                // wave.
                var leave = new Orbit(q.centerX, q.centerY, sign, 8,
                        600, retreatTilt, q.field);
                var per = Plan.builder().add(leave, snapshot).build(q.createOrbit(sign));
                out.add(new Candidate("retreat" + (sign > 0 ? " cw" : " ccw"), per));
            }
        }
        //The hold: stop until the snapshot condition, then orbit.
        int sign = q.orbitDirection();
        out.add(new Candidate(activity + " stop",
                Plan.builder().add(StopDrive.STOP, snapshot).build(q.createOrbit(sign))));
    }
}
