package app.movement;

/**
 * Strategy interface: produces movement decisions from a current robot state.
 */
public interface Driver {

    /** Fill {@code out} with the commands for one tick starting at {@code state}. */
    void drive(RobotState state, MoveCommand out);
}
