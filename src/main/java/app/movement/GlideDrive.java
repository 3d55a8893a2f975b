/*
 * Drives along a wall toward an arrival tick. The glide heading is one of the two directions along
 * the wall, and turnSign points from it toward the wall heading in HEADINGS. On each tick drive
 * bends the heading toward the wall as far as the gap allows, chooses forward or reverse, and caps
 * the speed so the next step keeps an 18 margin from the wall. All speed limits come from the
 * maxSpeedAt schedule, which is keyed by absolute tick.
 */
package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;

import robocode.util.Utils;

/**
 * A glide toward a wall, timed to arrive at the given tick: the heading bulges
 * away from the glide heading as far as the remaining distance allows, and the
 * speed is capped so the wall is not hit.  A decoy keeps full speed at the end
 * and keeps the glide heading.
 **/
public final class GlideDrive implements Driver {

    //wall index: 0=bottom 1=top 2=left 3=right
    static final double[] HEADINGS = {Math.PI, 0, 3 * Math.PI / 2, Math.PI / 2};
    /**
     * Hysteresis for the forward or reverse choice.
     */
    static final double maxTilt = Math.toRadians(20);
    /**
     * Scales the summed future speeds in the bulge limit; a smaller value allows a larger bulge.
     */
    static final double eagerness = ExperimentSwitches.getDouble("move.glideEager", 0.6);

    private final int wallSide;
    private final double heading, turnSign;
    private final long arrivalTick;
    private final boolean decoy;
    private final double fieldWidth, fieldHeight;

    /** @param rightSide picks which of the two headings along the wall to glide on */
    GlideDrive(int wallSide, boolean rightSide, long arrivalTick, Battlefield field) {
        this(wallSide, rightSide, arrivalTick, field, false);
    }

    GlideDrive(int wallSide, boolean rightSide, long arrivalTick, Battlefield field, boolean decoy) {
        this.decoy = decoy;
        this.wallSide = wallSide;
        // Bottom and top walls glide east when rightSide is set, else west; left and right walls
        // glide north, else south.
        double h0 = wallSide < 2 ? (rightSide ? Math.PI / 2 : 3 * Math.PI / 2) : (rightSide ? 0 : Math.PI);
        this.heading = h0;
        // Example: bottom wall (π) with glide heading π/2 gives +1, so a positive bulge turns from
        // east toward south.
        this.turnSign = Math.signum(Utils.normalRelativeAngle(HEADINGS[wallSide] - h0));
        this.arrivalTick = arrivalTick;
        this.fieldWidth = field.getWidth();
        this.fieldHeight = field.getHeight();
    }

    /**
     * Speed cap for a tick: 2 at arrival (8 for a decoy), 4 one tick before,
     * and rising by 2 per tick further back, up to 8.
     **/
    double maxSpeedAt(long ticksAhead) {
        // The argument is an absolute tick. With arrivalTick 100: 100 gives 2, 99 gives 4, 98
        // gives 3, 97 gives 5, 96 gives 7 and 95 or earlier gives 8.
        if (ticksAhead >= arrivalTick) return decoy ? 8 : 2;
        if (ticksAhead == arrivalTick - 1) return 4;
        return Math.min(8L, 3 + 2 * (arrivalTick - 2 - ticksAhead));
    }

    double distanceToWall(RobotState me) {
        // Gap from the robot's center to the wall, less a margin of 18; negative when closer.
        var m = 18.0;
        return switch (wallSide) {
            case 0 -> me.y - m;
            case 1 -> fieldHeight - m - me.y;
            case 2 -> me.x - m;
            default -> fieldWidth - m - me.x;
        };
    }

    @Override
    public void drive(RobotState me, MoveCommand head) {
        double desired;
        // From one tick before arrival the robot faces the wall, or a decoy keeps the glide
        // heading.
        if (me.time >= arrivalTick - 1) {
            desired = decoy ? heading : HEADINGS[wallSide];
        } else {
            double arrivalTotal = 0;
            // Sums the caps for ticks strictly between the next tick and arrival.
            for (long t = me.time + 1; t < arrivalTick; t++)
                arrivalTotal += maxSpeedAt(t);
            double originGap = distanceToWall(me);
            //Turn toward the wall as far as the remaining gap allows.
            double bulge = StrictMath.asin(Math.max(-1, Math.min(1, Math.min(
                    (originGap - 0.12) / (eagerness * arrivalTotal + 1),
                    (originGap - 0.06) / maxSpeedAt(me.time + 1)))));
            // At least 1, so the division below stays finite.
            double speed = Math.max(1, maxSpeedAt(me.time + 1));
            if (bulge > 0) bulge = Math.min(bulge,
                    Math.sqrt(2 * Kinematics.maxTurnFor(speed) * (originGap - 0.12) / speed));
            desired = heading + turnSign * bulge;
        }

        // Turn needed from the current heading to the desired one.
        double absolute = Utils.normalRelativeAngle(desired - me.heading);

        //Before arrival, when only one way is blocked by the wall heading, drive the other way.
        boolean blocked = headingBlocked(me.heading, absolute);
        boolean reversed;
        // Picks the direction whose turn doesn't swing past the wall heading, when only one of the
        // two would.
        if (blocked != headingBlocked(me.heading + Math.PI, Utils.normalRelativeAngle(absolute + Math.PI))
                && me.time < arrivalTick - 1) {
            reversed = blocked;
        } else {
            //Otherwise reverse past a right angle, shifted by the current direction of travel.
            double margin = me.velocity > 0 ? Math.PI / 2 + GlideDrive.maxTilt
                    : me.velocity < 0 ? Math.PI / 2 - GlideDrive.maxTilt
                    : Math.PI / 2;
            reversed = Math.abs(absolute) > margin;
        }
        double gear = reversed ? Utils.normalRelativeAngle(absolute + Math.PI) : absolute;
        double speed = maxSpeedAt(me.time + 1);
        if (me.time < arrivalTick - 1 || decoy) {
            //Cap the speed so the next step, after this tick's turn, stays clear of the wall.
            double maxTurn = Kinematics.maxTurnFor(me.velocity);
            // This tick's turn, clipped to the limit at the current velocity.
            double eaten = Math.max(-maxTurn, Math.min(maxTurn, gear));
            // Cosine between the resulting travel direction and the wall heading: the share of
            // each unit of travel that goes toward the wall.
            double turnEaten = StrictMath.cos(me.heading + eaten + (reversed ? Math.PI : 0) - HEADINGS[wallSide]);
            double room = Math.max(0, distanceToWall(me) - 0.06);
            // Example: room 3 and a share of 0.5 cap the speed at 6.
            if (turnEaten > 0) speed = Math.min(speed, room / turnEaten);
            double arcExtent = StrictMath.asin(Math.max(-1, Math.min(1, turnEaten))) - Kinematics.maxTurnFor(speed);
            if (arcExtent > 0) speed = Math.min(speed,
                    Kinematics.maxSpeedFor(room / StrictMath.sin(arcExtent)));
        }
        // The distance of ±1000 only sets the direction, so the speed cap alone limits travel.
        head.set(gear, reversed ? -1000 : 1000, speed);
    }

    private boolean headingBlocked(double heading, double displacement) {
        double offWall = Utils.normalRelativeAngle(HEADINGS[wallSide] - heading);
        // True when the turn goes the same way as the wall heading lies and farther: wall 90° to
        // the right and a 120° right turn is blocked, a 60° one is not.
        return Math.signum(offWall) == Math.signum(displacement) && Math.abs(offWall) < Math.abs(displacement);
    }

    @Override
    public String toString() {
        return String.format("%s(%d, %.0f, t%d)", decoy ? "Decoy" : "Glide", wallSide, Math.toDegrees(heading), arrivalTick);
    }
}
