/*
 * Decides how the robot moves and rates its shots while standing still. When standing still is
 * forced by the setting or reported by the shield, a dynamic candidate is replaced by a stop plan
 * simulated over the planning horizon into stillPath, and the Gunner rates, aims or times shots
 * along it. StillShot adds a deadline after which holding still is no longer safe. driveSidestep
 * keeps the robot near perpendicular to the center; when it is nearly stopped and a near shot is
 * pending, it steps one hitRadius forward or back. lastSide, sidestepping and the anchor carry
 * between ticks, so a run of sidesteps later drifts back to where it began.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.e.aim.ShieldTracer;
import fnh.gun.stats.Rating;
import fnh.a.tracking.Wave;
import app.geometry.Angles;
import app.shield.Stance;
import predictability.Shield;

import java.util.List;

import robocode.util.Utils;

/**
 * Still-standing support for the movement: a recorded stand-still plan, its
 * still-shot timing, and the sidestep driver used while standing still.
 **/
final class StillMovement {
	/**
	 * Read once at class load; any value other than "true" leaves it off.
	 */
	static final boolean standStill = ExperimentSwitches.getString("move.standStill","false").equals("true");
    //Positive: small speeds count as stopped, and a sidestep returns to its anchor.
    static final double wiggleAmount = ExperimentSwitches.getDouble("shield.wiggle",0.4);
    //Alternate the sidestep direction, as far as the walls allow.
    static final boolean alternate = ExperimentSwitches.getString("shield.alternate","true").equals("true");
    /**
     * Starting at -1 makes the first alternating sidestep go forward, unless the wall blocks that
     * side.
     */
    private int lastSide = -1; //direction of the last alternating sidestep
    /**
     * True from the first sidestep of a run until the robot is back at the anchor or has drifted
     * more than two hitRadius from it.
     */
    private boolean sidestepping;
    /**
     * Pinned only when wiggleAmount is positive.
     */
    private double anchorX, anchorY;
	/**
	 * Static, so it counts across all instances; it is only reported, through describe.
	 */
	private static long sidesteps;
	private final Gunner waves = new Gunner();
	private final StillShot stillGun;
	private final Battlefield env;
    /**
     * The same trail object is handed to every still candidate and refilled by each simulate call.
     */
    private final Path stillPath = new Path(Planner.HORIZON);

	StillMovement(StillShot stillGun, Battlefield env) {
		this.stillGun = stillGun;
		this.env = env;
	}

	/** Whether standing still is forced by setting or reported by the shield. */
	static boolean isStandingStill() {
		return standStill || Shield.getState() == Stance.STILL;
	}
	
	/** Has the gunner assign shots for the slots still ahead. */
	void addSidesteps(List out, RobotState me, double east, double slotDistance, boolean conservative) {
		//Whole slots beyond the first one.
		int ticks = (int)Math.ceil(Math.max(0, east - slotDistance)/slotDistance - 1e-9);
		waves.assignShots(out, me, ticks, conservative, env);
	}

	/** While standing still, replaces the candidate by a stop plan simulated over the horizon. */
	Candidate withStillPlan(Candidate dynamic, RobotState me) {
		// When not standing still, every caller below works on the dynamic candidate's own trail.
		if (!isStandingStill() )
			return dynamic;
		// Rebuilt on every call from StopDrive.STOP, which commands no turn and no distance.
		Plan recorded = Plan.builder().build(StopDrive.STOP);
		Candidate c = new Candidate("still", recorded);
		c.setWave(stillPath);
		// Simulated from me, not from the later state that some callers pass as now.
		recorded.simulate(me, 0, Planner.HORIZON, env, stillPath);
		return c;
	}

	/** How well the recorded lane shoots.  */
	Rating rateStill(Candidate dynamic, List shields, RobotState me, RobotState now, double ticks) {
		return waves.pickBestShot(withStillPlan(dynamic, me), shields, now, ticks, env);
	}

	/** Aim angle for the recorded lane; failing that, the angle to the wave origin, or NaN when the still shot has no safe tick. */
	double stillHitTime(Candidate dynamic, List shields, RobotState me, RobotState now, Wave wave) {
		Candidate recorded = withStillPlan(dynamic, me);
		// NaN means the gunner found no aim on the recorded lane, so the StillShot deadline
		// decides.
		double angle = waves.aimAngle(recorded, shields, now, env);
		if (!Double.isNaN(angle))
			return angle;
		// Straight-line distance from me to the wave origin, passed to safeTick as the remaining
		// distance.
		double east = Math.hypot(wave.getOrigin().getX()-me.x, wave.getOrigin().getY()-me.y);
		if (stillGun.safeTick(recorded, me.time, east, wave.getLastFirePower(), isStandingStill()) == Long.MAX_VALUE)
			return Double.NaN;
		// Measured from now rather than from me.
		return Angles.angleOf(now.x, now.y, wave.getOrigin().getX(), wave.getOrigin().getY());
	}

	/**
	 * Earliest of the gunner's hit time and the StillShot deadline. Long.MAX_VALUE from one side
	 * means no limit from it, so the minimum keeps the other; 120 and Long.MAX_VALUE give 120.
	 */
	long stillSafeTick(Candidate dynamic, List shields, RobotState me, Wave wave) {
		Candidate recorded = withStillPlan(dynamic, me);
		long hit = waves.earliestHitTime(recorded, shields, env);
        double dist = Math.hypot(wave.getOrigin().getX()-me.x, wave.getOrigin().getY()-me.y);
	    hit = Math.min(hit, stillGun.safeTick(recorded, me.time, dist, wave.getLastFirePower(), isStandingStill()));
		return hit;
	}

	/** Sidestep along the heading while a near shot is pending, otherwise drift back to the anchor. */
	Driver driveSidestep(Surfer q, Candidate chrono, List concrete) {
        var me = q.me;
        if (!q.fixedCenter)
            return StopDrive.STOP;

        //Heading offset from perpendicular to the center, folded into [-90, 90] degrees.
        double bearing = Angles.angleOf(me.x, me.y, q.centerX, q.centerY) + Math.PI/2 - me.heading;
        double angle = Utils.normalRelativeAngle(bearing);
        if (angle > Math.PI/2)
            angle -= Math.PI;
        if (angle < -Math.PI/2)
            angle += Math.PI;

        // Stays 0 unless a branch below sets it, so the driver then only turns.
        double sidestep = 0;
        //Stopped, or slow enough to count as stopped.
        boolean wantsPause = me.velocity == 0
            || (this.wiggleAmount > 0 && Math.abs(me.velocity) <= Gunner.hitRadius + 1e-9);
        // A sidestep needs all three: counted as stopped, within 5 degrees of perpendicular, and a
        // near shot pending on the still plan.
        if (wantsPause
                && Math.abs(angle) < Math.toRadians(5)
                && this.waves.hasNearShot(withStillPlan(chrono, me), concrete, me)) {
            double step = me.heading;
            // Probe point 30 ahead along the heading, using the platform's convention where x
            // follows the sine and y the cosine.
            double fx = me.x + Math.sin(step)*30;
            double fy = me.y + Math.cos(step)*30;
            // Forward counts as free when the probe point lies in the field with a margin of 18.
            boolean forward = env.contains(fx, fy, 18);
            // Without alternation the step goes forward when there is room, otherwise backward.
            int side = forward ? 1 : -1;
			if (this.alternate) {
                double bx = me.x - Math.sin(step)*30;
                double by = me.y - Math.cos(step)*30;
                boolean backward = env.contains(bx, by, 18);
				//Flip the last direction unless the wall blocks that side.
				side = -this.lastSide;
				if (side > 0 && !forward)
					side = -1;
				if (side < 0 && !backward)
					side = 1;
				this.lastSide = side;
            }
			// Each step moves one hitRadius, signed by side.
			sidestep = side * Gunner.hitRadius;
			//Pin the anchor when a run of sidesteps starts.
            if (this.wiggleAmount > 0 && !this.sidestepping) {
                this.sidestepping = true;
                this.anchorX = me.x;
                this.anchorY = me.y;
            }
			this.sidesteps++;
        } else if (this.wiggleAmount > 0 && this.sidestepping) {
            //Distance back to the anchor along the heading.
            double homeward = (this.anchorX-me.x)*Math.sin(me.heading) + (this.anchorY-me.y)*Math.cos(me.heading);
            double driftFromAnchor = Math.hypot(this.anchorX-me.x, this.anchorY-me.y);
            //Done once home or too far off; return only while no shot is pending.
            if (Math.abs(homeward) < 1e-9 || driftFromAnchor > 2*Gunner.hitRadius + 1e-6) {
                this.sidestepping = false;
            } else if (!this.waves.hasShot(withStillPlan(chrono, me), concrete)) {
                sidestep = homeward;
            }
        }

		// Trace codes only: 15 for a full sidestep, 18 when paused and aligned, 17 when paused but
		// not aligned, 16 otherwise, drawn for eligible, unhidden slots within hitRadius
		// laterally.
		if (ShieldTracer.traceEnabled) {
			for( fnh.a.e.aim.Candidate t : (List<fnh.a.e.aim.Candidate>)concrete ) {
				if (!t.isActive() || t.isIgnored() || Gunner.lateralDistance(t, me) >= Gunner.hitRadius)
					continue;
				ShieldTracer.traceSlot(t,(sidestep != 0 && Math.abs(sidestep)==Gunner.hitRadius) ? 15 : (wantsPause ? ( Math.abs(angle) < Math.toRadians(5) ? 18 : 17) : 16 ));
			}
		}
		// Copied to final locals so the lambda can capture them.
		final double finalAngle = angle;
		final double finalSidestep = sidestep;
		// The returned driver ignores its arguments and sets turn, distance and a speed cap of 8.
		return (f,h) -> h.set(finalAngle,finalSidestep,8);
	}

	static String describe() {
		// Joins the still-shot report, the gunner summary and the sidestep count.
		return StillShot.describe() + "; " + Gunner.statsSummary() + "; sidesteps " + sidesteps;
	}
	
}
