package app.movement;

/**
 * Decides when a driver has done its job, given where the robot is now.
 */
public interface EndCondition {

	boolean isDone(MoveState current);

	static EndCondition afterTicks(long ticks) {
		// ticks is an absolute robot time, not a count from now.
		return state -> state.time >= ticks;
	}

	static EndCondition doneOrWithin(double targetX, double targetY, double tolerance, long maxTicks) {
		// Done at the absolute time maxTicks or once within tolerance, whichever comes first.
		return state -> state.time >= maxTicks
			|| state.distanceTo(targetX, targetY) <= tolerance;
	}

	// half the diagonal of a 36 px robot
	static final double ROBOT_DIAGONAL = 18 * Math.sqrt(2);

	EndCondition NEVER = state -> false;

	/**
	 * Done once a wave from the origin, travelling at waveSpeed since
	 * startTime, has passed the robot by more than its half diagonal.
	 */
	static EndCondition outpaced(double originX, double originY, long startTime, double waveSpeed) {
		// Example: speed 14, start 100, robot 300 px from origin. 14·(t−100) > 325.46 first holds
		// at t = 124.
		return state -> waveSpeed * (state.time - startTime)
			> state.distanceTo(originX, originY) + ROBOT_DIAGONAL;
	}
}
