package app.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import robocode.Rules;

class KinematicsTest {
    private final Battlefield field = Battlefield.create(800, 600);

    @Test
    void oneTickFollowsRobocodeRules() {
        RobotState s = new RobotState(400, 300, 0, 0, 10);
        MoveCommand cmd = new MoveCommand();
        // Asked to turn a full radian from rest: the turn is clamped to 10 degrees, speed rises by 1.
        Kinematics.applyDrive((state, out) -> out.set(1.0, 100, 8), s, cmd);
        assertEquals(Rules.MAX_TURN_RATE_RADIANS, cmd.turnRadians, 1e-12);
        assertEquals(0.0, Kinematics.advance(s, cmd, field));
        assertEquals(1.0, s.velocity, 1e-12);
        assertEquals(Rules.MAX_TURN_RATE_RADIANS, s.heading, 1e-12);
        assertEquals(400 + Math.sin(s.heading), s.x, 1e-12);
        assertEquals(300 + Math.cos(s.heading), s.y, 1e-12);
        assertEquals(11, s.time);
        assertFalse(s.hitWall);
        // At speed 8 the turn limit is 4 degrees, and reversing brakes by 2.
        s.set(400, 300, 0, 8, 11);
        Kinematics.applyDrive((state, out) -> out.set(-1.0, -100, 8), s, cmd);
        assertEquals(-Math.toRadians(4), cmd.turnRadians, 1e-12);
        Kinematics.advance(s, cmd, field);
        assertEquals(6.0, s.velocity, 1e-12);
        // Braking to stop within the distance left: 6 px ahead at speed 6 allows 4.
        s.set(400, 300, 0, 6, 12);
        Kinematics.advance(s, cmd.set(0, 6, 8), field);
        assertEquals(4.0, s.velocity, 1e-12);
    }

    @Test
    void wallStopsTheRobotAndCostsDamage() {
        RobotState s = new RobotState(400, 580, 0, 8, 0);  // heading north, 2 px short of the 18 px margin
        MoveCommand cmd = new MoveCommand().set(0, 100, 8);
        double damage = Kinematics.advance(s, cmd, field);
        assertEquals(Rules.getWallHitDamage(8), damage, 1e-12);
        assertEquals(582, s.y, 1e-12);
        assertEquals(400, s.x, 1e-12);
        assertEquals(0.0, s.velocity);
        assertTrue(s.hitWall);
        // The next tick away from the wall clears the flag.
        Kinematics.advance(s, cmd.set(0, -100, 8), field);
        assertFalse(s.hitWall);
    }
}
