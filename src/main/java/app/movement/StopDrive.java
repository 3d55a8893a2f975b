/*
 * One shared driver that commands zero turn and zero distance under a speed cap of 8; the private
 * constructor keeps STOP the only instance.
 */
package app.movement;

/**
 * {@link Driver} that stands still: no turn and no distance.
 **/
public final class StopDrive implements Driver {

	public static final StopDrive STOP = new StopDrive();

	private StopDrive() {
	}

	@Override
	public void drive(RobotState me, MoveCommand head) {
		head.set(0, 0, 8);
	}

	@Override
	public String toString() {
		return "Stop";
	}
}
