/*
 * Checks DumDum's jobs against real battles: battles runs three shared ones once before any test,
 * against sample.Crazy, projectx.TestNano and bots.Spender, and each test reads their turn
 * snapshots and the text robot 0 printed. Numbers come out of log lines through all, which
 * collects each regex's group 1, and last, which takes the final one; lines gathers matching lines
 * for failure messages. A few tests run a battle of their own: a three-robot melee, a painted
 * battle driven by key and mouse events, and a skip-injection battle started through main in a
 * separate JVM.
 */
package app.mega;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Canvas;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import fnh.debug.Toggle;
import net.sf.robocode.battle.snapshot.RobotSnapshot;
import robocode.KeyPressedEvent;
import robocode.MouseClickedEvent;
import robocode.MouseDraggedEvent;
import robocode.MouseExitedEvent;
import robocode.MouseMovedEvent;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.util.Utils;

/** The robot's jobs, one test each, checked on what it did in real battles. */
class DumDumTest {
    /**
     * Filled once by battles before any test runs; every test only reads them.
     */
    static Battle crazy, listed, spender;

    @BeforeAll
    static void battles() throws IOException {
        // DumDum is named first, and the tests read index 0 of each turn's snapshots and
        // printed(0) as DumDum, index 1 as the enemy.
        crazy = Battle.run(Battle.DUMDUM + ",sample.Crazy", 3);
        listed = Battle.run(Battle.DUMDUM + ",projectx.TestNano 1.0", 6);
        spender = Battle.run(Battle.DUMDUM + ",bots.Spender 1.0", 8);
    }

    @Test
    void startsBuildsItsPartsAndRunsEveryTurnWithoutFailure() throws IOException {
        // Each shared battle must end with no engine error and no failure or stack trace in
        // DumDum's output.
        for (Battle battle : List.of(crazy, listed, spender)) {
            assertClean(battle);
        }
        assertEquals(Battle.DUMDUM, crazy.results[0].getTeamLeaderName());
        assertEquals(0xff0b6e4f, crazy.turns.get(5)[0].getBodyColor());
        // One First action line per round, so the three-round battle gives three.
        assertEquals(3, all(crazy.printed(0), "First action: turn (\\d+)").size());
        assertFalse(crazy.printed(0).contains("This is a 1 on 1 bot"));
        // The one-on-one notice must appear in a three-robot melee but not in the two-robot crazy
        // battle.
        Battle melee = Battle.run(Battle.DUMDUM + ",sample.SittingDuck,sample.SittingDuck", 1);
        assertClean(melee);
        assertTrue(melee.printed(0).contains("This is a 1 on 1 bot"));
    }

    @Test
    void radarKeepsTheEnemyLocked() {
        int locked = 0, alive = 0;
        for (IRobotSnapshot[] turn : crazy.turns) {
            if (turn[1].getEnergy() > 0 && turn[0].getEnergy() > 0) {
                alive++;
                // atan2 with the x difference first gives the bearing clockwise from north, the
                // same convention as the radar heading; only turns with both robots alive count.
                double bearing = Math.atan2(turn[1].getX() - turn[0].getX(), turn[1].getY() - turn[0].getY());
                // A radar within a quarter turn either side of the enemy counts as locked.
                locked += Math.abs(Utils.normalRelativeAngle(bearing - turn[0].getRadarHeading())) < Math.PI / 4 ? 1 : 0;
            }
        }
        assertTrue(locked > 0.95 * alive, locked + " of " + alive);
    }

    @Test
    void scansAndEnergyDropsBecomeTheEnemyAndItsShots() {
        // sample.Crazy fires power 1 only; its drops become waves of about that power (its wall hits
        // may pass for shots)
        String log = crazy.printed(0);
        // last gives the count from the final summary line, or -1 with no such line, which fails
        // the check.
        assertTrue(last(all(log, "Sharp aim: waves (\\d+)")) >= 10, lines(log, "Sharp aim: waves"));
        // The tolerance of 0.3 accepts any mean power from 0.9 to 1.5.
        assertEquals(1.2, last(all(log, "Sharp aim: waves \\d+, mean power ([\\d.]+)")), 0.3, lines(log, "Sharp aim: waves"));
    }

    @Test
    void movesSurfsKeepsOffTheWallsSidestepsAndRamsADisabledEnemy() {
        int moving = 0, atWall = 0;
        for (IRobotSnapshot[] turn : crazy.turns) {
            IRobotSnapshot me = turn[0];
            moving += me.getVelocity() != 0 ? 1 : 0;
            // A robot's centre can come no nearer than 18 to a wall, so a distance under 18.01
            // counts as touching it.
            atWall += Math.min(Math.min(me.getX(), 800 - me.getX()), Math.min(me.getY(), 600 - me.getY())) < 18.01 ? 1 : 0;
        }
        assertTrue(moving > 0.8 * crazy.turns.size());
        assertTrue(atWall < 0.1 * crazy.turns.size(), atWall + " turns at a wall");
        assertTrue(last(all(crazy.printed(0), "Danger audit: waves (\\d+)")) > 0);
        // standing still against a listed robot, it sidesteps its shots
        assertTrue(last(all(listed.printed(0), "sidesteps (\\d+)")) > 0);
        // the enemy that spent all its energy is rammed: held fire, driven into
        String endgame = lines(spender.printed(0), "Endgame:") + lines(spender.printed(0), "SYSTEM: [^D]");
        // Each of these three counters is read from its last print in Spender's eight rounds.
        assertTrue(last(all(spender.printed(0), "Endgame: disabled enemies (\\d+)")) > 0, endgame);
        assertTrue(last(all(spender.printed(0), "held-fire ticks (\\d+)")) > 0, endgame);
        assertTrue(last(all(spender.printed(0), "rams attempted (\\d+)")) > 0, endgame);
        // Ram damage in the engine's own results confirms the rams landed.
        assertTrue(spender.results[0].getRamDamage() > 0);
    }

    @Test
    void aimsChoosesPowersFiresWhenCoolAndHits() {
        List<Double> powers = new ArrayList<>();
        for (int i = 1; i < crazy.turns.size(); i++) {
            double heat = crazy.turns.get(i)[0].getGunHeat(), before = crazy.turns.get(i - 1)[0].getGunHeat();
            if (heat > before + 0.5) {
                // A shot must leave a gun at most one cooling step of 0.1 above zero.
                assertTrue(before <= 0.1 + 1e-9, "fired with heat " + before);
                // Firing adds 1 + power / 5 and a tick cools by 0.1, so power 2 from zero heat
                // shows as 1.3 and gives (1.3 + 0.1 - 1) * 5 = 2; rounding to hundredths lets
                // equal powers compare equal below.
                powers.add(Math.round((heat + 0.1 - 1) * 5 * 100) / 100.0);
            }
        }
        // More than 30 shots and at least three distinct powers.
        assertTrue(powers.size() > 30, powers.toString());
        assertTrue(powers.stream().distinct().count() > 2, powers.toString());
        assertTrue(crazy.results[0].getBulletDamage() > 100);
    }

    @Test
    void bulletOutcomesReachTheMovementTheGunModelsAndTheStatistics() {
        String log = crazy.printed(0);
        // hits and misses: gun calibration, the movement's gain gate and the reliability tables
        assertTrue(last(all(log, "Gun calibration: \\d+ shots, predicted [\\d.]+ hits, actual (\\d+)")) > 5);
        assertTrue(last(all(log, "BulletGain gate: .* hit (\\d+)/")) > 0);
        // bullet-hit-bullet: the shield's intercepts that met a bullet, or aimed shots counted as
        // intercepted; bullets meet by chance, and the shield fires less on a busy machine, so any battle
        assertTrue(List.of(crazy, listed, spender).stream().map(b -> b.printed(0))
                .anyMatch(l -> last(all(l, "met an enemy bullet (\\d+)")) > 0
                        || all(l, "intercepted (\\d+)").stream().anyMatch(n -> n > 0)),
                lines(listed.printed(0), "Intercepts"));
        // The remaining check reads the TestNano battle's log.
        log = listed.printed(0);
        // hit-by-bullet reaches the enemy-aim model
        assertTrue(all(log, "Sharp aim .*: (\\d+) bullets seen").stream().anyMatch(n -> n > 0), lines(log, "Sharp aim"));
    }

    @Test
    void roundEndListenersRunAndTheModelsCarryOver() {
        String log = crazy.printed(0);
        assertTrue(all(log, "Round result: (won|lost)").size() >= 2);
        // Two or more lines need at least two rounds to have ended, which the three-round crazy
        // battle allows.
        assertTrue(all(log, "Strategy: ticks fight (\\d+)").size() >= 2);
        assertTrue(last(all(log, "Race fit: a .* rounds (\\d+)")) >= 2);
        assertTrue(all(log, "Rebuild: (\\d+) points").stream().anyMatch(n -> n > 0));
        assertTrue(last(all(log, "Disabled: enemy in \\d+ of (\\d+) rounds")) >= 2);
    }

    @Test
    void skippedTurnsBackOffAndALongGapRunsEmergencyTurns() throws Exception {
        // Only requires the line to appear at all in the ordinary battle; the injected battle
        // below needs a positive count.
        assertTrue(!all(crazy.printed(0), "Turn budget: .* (\\d+) backoffs").isEmpty());
        // SkipInjector reads its file only without Robocode's security manager: a JVM of its own
        Process jvm = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-DNOSECURITY=true", "--add-opens", "java.base/sun.net.www.protocol.jar=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), DumDumTest.class.getName())
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot stall on a full output pipe.
        String log = new String(jvm.getInputStream().readAllBytes());
        // main exits with 0 only when its battle had no engine error; the log goes into the
        // message.
        assertEquals(0, jvm.waitFor(), log);
        assertTrue(log.contains("Skip injection ON"), log);
        assertTrue(last(all(log, "Skip injection: (\\d+) episodes")) > 0);
        assertTrue(all(log, "Emergency turns: (\\d+) this round").stream().anyMatch(n -> n > 0),
                lines(log, "Emergency turns:") + lines(log, "Skip injection"));
        assertTrue(last(all(log, "Turn budget: .* (\\d+) backoffs")) > 0);
        // The child's log must show no failure line or stack frame.
        assertFalse(log.contains(" failed: ") || log.contains("\tat "), log);
    }

    /** The skip-injection battle, run by the test above in a JVM without the security manager. */
    public static void main(String[] args) throws IOException {
        // The resource's bytes become an extra entry in DumDum's jar under this name.
        Map<String, byte[]> skips = Map.of("fnh/mega/inject-skips.properties",
                DumDumTest.class.getResourceAsStream("inject-skips.properties").readAllBytes());
        Battle battle = Battle.run(Battle.DUMDUM + ",sample.Crazy", 2, skips, (r, m) -> { }, (b, m) -> { });
        System.out.println(battle.errors);
        System.out.print(battle.printed(0));
        // The exit code carries the result back to the parent test.
        System.exit(battle.errors.isEmpty() ? 0 : 1);
    }

    @Test
    void standsStillAgainstAListedRobotUnlessItsChecksFire() {
        String log = listed.printed(0);
        assertTrue(log.contains("Predictability: projectx.TestNano 1.0 is a shield target, standing still"));
        // Group 1 is the round, group 2 its mode, and group 3 is present only for an aborted
        // round.
        Matcher round = Pattern.compile("Predictability: round (\\d+) (still|surf)( \\(aborted\\))?").matcher(log);
        int still = 0;
        while (round.find()) {
            int r = Integer.parseInt(round.group(1));
            // Round 0 is skipped; only later rounds logged as still and not aborted are checked.
            if (r > 0 && round.group(2).equals("still") && round.group(3) == null) {
                still++;
                // from its start until the enemy is disabled, it keeps within a few sidesteps
                List<IRobotSnapshot[]> turns = listed.turns.subList(listed.roundStarts.get(r),
                        r + 1 < listed.roundStarts.size() ? listed.roundStarts.get(r + 1) : listed.turns.size());
                // turns holds this round's slice of listed.turns, from its start index up to the
                // next round's start, or to the end for the last round.
                for (IRobotSnapshot[] turn : turns) {
                    if (turn[1].getEnergy() > 0) {
                        // On every turn the enemy is alive, DumDum stays within 80 of where it
                        // stood on the round's first turn.
                        assertTrue(Math.hypot(turn[0].getX() - turns.get(0)[0].getX(),
                                turn[0].getY() - turns.get(0)[0].getY()) < 80, "round " + r);
                    }
                }
            }
        }
        // At least one round must have passed these checks.
        assertTrue(still > 0, log);
    }

    @Test
    void overlayPaintsWhatItsKeysSwitchOnAndTheMouseInspects() throws IOException {
        Toggle[] toggles = Toggle.values();
        Canvas canvas = new Canvas();
        // Paint is switched on for robot 0 at each round start, so its snapshots record the
        // drawing calls measured below.
        Battle battle = Battle.run(Battle.DUMDUM + ",sample.Crazy", 1, Map.of(),
                (r, m) -> m.setPaintEnabled(0, true), (b, m) -> {
            int turn = b.turns.size();
            IRobotSnapshot me = b.turns.get(turn - 1)[0];
            // where the robot will be next turn, when the event reaches it
            int x = (int) (me.getX() + me.getVelocity() * Math.sin(me.getBodyHeading()));
            int y = (int) (me.getY() + me.getVelocity() * Math.cos(me.getBodyHeading()));
            // k walks the toggles in passes starting at turns 20, 50 and 90: turn 23 gives k = 3
            // and toggles[3], ENEMY with key E, while turns 32 to 49 give k at or past the twelve
            // toggles and no key.
            int k = turn - (turn < 50 ? 20 : turn < 90 ? 50 : 90);
            // Turns 80, 110 and 111 take precedence over k; A is no toggle's key.
            char key = turn == 80 ? 'A' : turn == 110 ? 'H' : turn == 111 ? 'I'
                    : k >= 0 && k < toggles.length ? toggles[k].key : 0;
            // At most one event per turn, keys first, then the mouse schedule: moves at 115 to
            // 124, drags at 125 to 128, clicks at 129 to 133 and an exit at 140.
            if (key != 0) {
                m.sendInteractiveEvent(new KeyPressedEvent(new KeyEvent(canvas, KeyEvent.KEY_PRESSED, 0, 0, key, key)));
            } else if (turn >= 115 && turn < 125) {
                m.sendInteractiveEvent(new MouseMovedEvent(new MouseEvent(canvas, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false)));
            } else if (turn >= 125 && turn < 129) {
                m.sendInteractiveEvent(new MouseDraggedEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, 0, 0, x, y, 0, false)));
            } else if (turn >= 129 && turn < 134) {
                m.sendInteractiveEvent(new MouseClickedEvent(new MouseEvent(canvas, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
            } else if (turn == 140) {
                m.sendInteractiveEvent(new MouseExitedEvent(new MouseEvent(canvas, MouseEvent.MOUSE_EXITED, 0, 0, -1, -1, 0, false)));
            }
        });
        assertClean(battle);
        // Turn 15 comes before the first key, so paint is already on while every toggle is off.
        assertTrue(battle.turns.get(15)[0].isPaintEnabled());
        // all off: the HUD hint only; each key once (turns 20-31): all on; again (50-61): off; A: on
        assertTrue(painted(battle, 15) < 100);
        assertTrue(painted(battle, 40) > 5000);
        assertTrue(painted(battle, 70) < 100);
        assertTrue(painted(battle, 85) > 5000);
        // keys again (90-101): off; H and I on: the HUD; the mouse over the robot's own path
        // explains it, and a click pins that explanation, which stays after the mouse exits
        int hud = painted(battle, 114);
        assertTrue(painted(battle, 105) < 100 && hud > 200, painted(battle, 105) + " " + hud);
        // The hover window starts two turns after the first move, allowing for the event's delay.
        assertTrue(maxPainted(battle, 117, 126) > hud + 200, "hover");
        assertTrue(maxPainted(battle, 142, 150) > hud + 200, "pinned");
    }

    /**
     * The largest painted size over turns from to to - 1, or 0 when the range is empty.
     */
    private static int maxPainted(Battle battle, int from, int to) {
        int max = 0;
        for (int turn = from; turn < to; turn++) {
            max = Math.max(max, painted(battle, turn));
        }
        return max;
    }

    private static int painted(Battle battle, int turn) {
        // The byte length of robot 0's recorded graphics calls for that turn measures how much was
        // painted.
        return ((byte[]) ((RobotSnapshot) battle.turns.get(turn)[0]).getGraphicsCalls()).length;
    }

    private static void assertClean(Battle battle) {
        String log = battle.printed(0);
        assertTrue(battle.errors.isEmpty(), battle.errors.toString());
        // Any printed " failed: ", "Exception" or tab-indented "at" stack frame fails the battle.
        assertFalse(log.contains(" failed: ") || log.contains("Exception") || log.contains("\tat "), log);
    }

    /** group 1 of each match of regex in text, as numbers (or 0 for words). */
    private static List<Double> all(String text, String regex) {
        List<Double> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            // A group that is not digits and dots, such as won or lost, counts as 0, so size still
            // counts the matches.
            found.add(m.group(1).matches("[\\d.]+") ? Double.parseDouble(m.group(1)) : 0);
        }
        return found;
    }

    private static String lines(String text, String word) {
        // word is a regex found anywhere in a line; the joined text starts with a newline, so it
        // begins on its own line after the failure message.
        return text.lines().filter(line -> Pattern.compile(word).matcher(line).find()).collect(Collectors.joining("\n", "\n", ""));
    }

    private static double last(List<Double> values) {
        // -1 for no match lies below every count, so a missing log line fails the > 0 and >=
        // checks.
        return values.isEmpty() ? -1 : values.get(values.size() - 1);
    }
}
