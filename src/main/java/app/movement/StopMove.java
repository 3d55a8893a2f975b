package app.movement;

/**
 * Driver that stops in place: no turn and no distance left to move.
 */
public final class StopMove implements Driver {
	/** Shared instance; the driver holds no state. */
	public static final StopMove INSTANCE = new StopMove();

	private StopMove() {
	}

	@Override
	public void drive(MoveState state, Command out) {
		// Zero turn and zero distance left make the robot halt in place, and the speed cap stays
		// at the full 8.
		out.set(0, 0, 8);
	}

	@Override
	public String toString() {
		return "Stop";
	}
}
