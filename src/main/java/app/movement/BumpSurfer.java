/*
 * Appends movement candidates for a pending bump shot that is at least three ticks away. For each
 * wall the robot can reach before the target tick, it adds glide drives in both directions, plus
 * decoy variants when those are enabled. When straight charges are enabled and the bump is seven
 * or more ticks off, it also adds one straight drive toward each wall in range. Every plan drives
 * until the target tick and then falls back to the surfer's simulated orbit distance.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.List;

import robocode.util.Utils;

/** Adds candidates for a pending bump: glide and decoy drives along each nearby wall,
 * and optionally a straight charge toward each reachable wall. */
public final class BumpSurfer implements CandidateGenerator {

    /** Whether the straight charge toward each wall is enumerated. */
    static final boolean bumpStraight = ExperimentSwitches.getBoolean("move.bumpStraight", false);

    /** Whether each glide side is also enumerated as a decoy variant. */
    static final boolean bumpDecoys = ExperimentSwitches.getBoolean("move.bumpDecoys", true);

    /** {@inheritDoc} Does nothing unless a bump is available and at least three ticks away. */
    @Override
    public void generate(Surfer s, List out) {
        if (!BumpFire.bumpFire || !s.fixedCenter) return;
        int bt = BumpFire.bumpIndex();
        if (bt < 3) return;

        // bt is used as a tick offset, so every plan built in this call ends at the same absolute
        // tick.
        long target = s.me.time + bt;
        addGlideCandidates(s, target, out);

        // Straight charge toward a wall, one candidate per wall.
        if (bumpStraight && bt >= 7) {
            double fw = s.field.getWidth(), fh = s.field.getHeight(), margin = 18;
            // The reach bound grows by 8 per extra tick: bt = 7 gives 8*2+11 = 27 and bt = 10
            // gives 51, and a wall whose span exceeds it is skipped.
            double speed = 8.0 * (bt - 7 + 2) + 11.0;
            for (int side = 0; side < 4; side++) {
                // Sides 0 and 1 aim at the low and high y edges, and sides 2 and 3 at the low and
                // high x edges; the aim point sits 11 inside the 18 margin and is kept at least 60
                // from each corner along the wall.
                double span, cx, cy, heading;
                switch (side) {
                    case 0: span = s.me.y - margin; cx = clamp(s.me.x, 60, fw - 60); cy = margin + 11; heading = Math.PI; break;
                    case 1: span = fh - margin - s.me.y; cx = clamp(s.me.x, 60, fw - 60); cy = fh - margin - 11; heading = 0; break;
                    case 2: span = s.me.x - margin; cx = margin + 11; cy = clamp(s.me.y, 60, fh - 60); heading = 3 * Math.PI / 2; break;
                    default: span = fw - margin - s.me.x; cx = fw - margin - 11; cy = clamp(s.me.y, 60, fh - 60); heading = Math.PI / 2; break;
                }
                if (span > speed) continue; // wall too far to reach
                // Drives forward when the wall heading is within 90 degrees of the current
                // heading; otherwise the heading is flipped and BumpMove gets direction -1, so the
                // robot backs into the wall.
                int ahead = Math.abs(Utils.normalRelativeAngle(heading - s.me.heading)) <= Math.PI / 2 ? 1 : 0;
                heading = ahead != 0 ? heading : Utils.normalAbsoluteAngle(heading + Math.PI);
                Plan plan = Plan.builder()
                        .add(new BumpMove(cx, cy, heading, ahead != 0 ? 1 : -1, target), StopCondition.untilTick(target))
                        .build(s.createOrbit(s.orbitDirection()));
                // Labels starting with "bump" match no ranker family, so they get an infinite
                // table value and sort ahead of ranked candidates.
                out.add(new Candidate("bump " + side, plan));
            }
        }
    }

    private static void addGlideCandidates(Surfer s, long target, List out) {
        for (int side = 0; side < 4; side++) {
            GlideDrive normal = new GlideDrive(side, true, target, s.field);
            double avg = 2.0;
            // avg starts at 2 and adds the glide's top speed for each tick strictly between now
            // and the target; for example, bt = 4 sums three ticks of speed 8 to reach 26, so
            // walls farther than 13 are skipped, and the limit never exceeds 100.
            for (long t = s.me.time + 1; t < target; t++) avg += normal.maxSpeedAt(t);
            if (normal.distanceToWall(s.me) > Math.min(avg / 2, 100)) continue; // wall out of reach

            // Up to four plans per wall: sign 0 with decoy 0 reuses the forward glide built above,
            // sign 1 runs the other way, and decoy 1 passes the decoy flag; labels end in the side
            // and "+" or "-".
            for (int sign = 0; sign < 2; sign++) {
                for (int decoy = 0; decoy < (bumpDecoys ? 2 : 1); decoy++) {
                    Plan plan = Plan.builder()
                            .add((sign == 0 && decoy == 0) ? normal
                                            : new GlideDrive(side, sign == 0, target, s.field, decoy == 1),
                                    StopCondition.untilTick(target))
                            .build(s.createOrbit(s.orbitDirection()));
                    out.add(new Candidate((decoy == 1 ? "decoy " : "glide ") + side
                            + (sign == 0 ? "+" : "-"), plan));
                }
            }
        }
    }

    private static double clamp(double v, double lo, double hi) { return Math.max(lo, Math.min(hi, v)); }
}
