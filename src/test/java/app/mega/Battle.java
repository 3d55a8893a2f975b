package app.mega;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.jar.JarEntry;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import net.sf.robocode.battle.IBattleManager;
import net.sf.robocode.core.Container;
import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.RoundStartedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IRobotSnapshot;

/**
 * Runs a real battle in Debian's Robocode engine with the robot as Robocode loads it: a jar of
 * target/classes in a fresh working folder beside the sample robots. Records each turn's robot
 * snapshots, what each robot printed, the results and the engine's errors.
 */
final class Battle {
    static final String DUMDUM = "app.mega.DumDum 1.0";

    final List<IRobotSnapshot[]> turns = new ArrayList<>();
    final List<StringBuilder> output = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    /** The index in turns of each round's first turn. */
    final List<Integer> roundStarts = new ArrayList<>();
    volatile BattleResults[] results;
    volatile int turnCount;

    /** Runs the robots (comma-separated, as a battle file names them) for the given rounds. */
    static Battle run(String robots, int rounds) throws IOException {
        return run(robots, rounds, (round, manager) -> { }, (battle, manager) -> { });
    }

    static Battle run(String robots, int rounds, BiConsumer<Integer, IBattleManager> onRound,
            BiConsumer<Battle, IBattleManager> onTurn) throws IOException {
        return run(robots, rounds, Map.of(), onRound, onTurn);
    }

    /**
     * As run, with hooks: onRound gets the battle manager at each round's start, onTurn after each
     * ended turn this battle so far and the manager (to switch paint on and send key and mouse
     * events); extra files (jar entry name to content) go into DumDum's jar. A test robot named in
     * robots (its package folder under target/test-classes, with its .properties file) gets a jar.
     */
    static Battle run(String robots, int rounds, Map<String, byte[]> extra,
            BiConsumer<Integer, IBattleManager> onRound, BiConsumer<Battle, IBattleManager> onTurn)
            throws IOException {
        Path dir = Files.createTempDirectory("battle");
        Path robotsDir = Files.createDirectories(dir.resolve("robots"));
        copyTree(Paths.get("/usr/share/games/robocode/robots"), robotsDir);
        // Each turn gets a fixed 10 ms (the skip-injection file's turn) instead of the engine's measure
        // of this machine: a moment's load then skips fewer turns, and no battle waits for a measure
        Files.writeString(Files.createDirectories(dir.resolve("config")).resolve("robocode.properties"),
                "robocode.cpu.constant=10000000\n");
        jar(Paths.get("target/classes"), Paths.get("target/classes"), extra, robotsDir.resolve("dumdum.jar"));
        Path tests = Paths.get("target/test-classes");
        for (String robot : robots.split(",")) {
            String name = robot.split(" ")[0];
            Path pkg = tests.resolve(name.replaceAll("\\.[^.]*$", "").replace('.', '/'));
            if (!robot.equals(DUMDUM) && Files.isDirectory(pkg)) {
                jar(tests, pkg, Map.of(), robotsDir.resolve(name + ".jar"));
            }
        }

        Battle battle = new Battle();
        RobocodeEngine engine = new RobocodeEngine(dir.toFile());
        IBattleManager manager = Container.getComponent(IBattleManager.class);
        engine.addBattleListener(new BattleAdaptor() {
            @Override
            public void onRoundStarted(RoundStartedEvent e) {
                battle.roundStarts.add(battle.turns.size());
                onRound.accept(e.getRound(), manager);
            }

            @Override
            public void onTurnEnded(TurnEndedEvent e) {
                IRobotSnapshot[] robotSnapshots = e.getTurnSnapshot().getRobots();
                battle.turns.add(robotSnapshots);
                battle.turnCount++;
                for (int i = 0; i < robotSnapshots.length; i++) {
                    while (battle.output.size() <= i) {
                        battle.output.add(new StringBuilder());
                    }
                    String printed = robotSnapshots[i].getOutputStreamSnapshot();
                    if (printed != null) {
                        battle.output.get(i).append(printed);
                    }
                }
                onTurn.accept(battle, manager);
            }

            @Override
            public void onBattleCompleted(BattleCompletedEvent e) {
                battle.results = e.getIndexedResults();
            }

            @Override
            public void onBattleError(BattleErrorEvent e) {
                battle.errors.add(e.getError());
            }
        });
        engine.setVisible(false);
        BattleSpecification spec = new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository(robots));
        engine.runBattle(spec, false);
        // Now and then the engine fails to set a battle up and then never ends it: a battle with no
        // turn after a minute is run again on a new engine.
        long start = System.nanoTime();
        while (battle.results == null && (battle.turnCount > 0 || System.nanoTime() - start < 60_000_000_000L)) {
            LockSupport.parkNanos(50_000_000L);
        }
        if (battle.results == null) {
            engine.abortCurrentBattle();
            engine.close();
            return run(robots, rounds, extra, onRound, onTurn);
        }
        engine.close();
        return battle;
    }

    /** Everything robot i printed during the battle. */
    String printed(int i) {
        return output.size() > i ? output.get(i).toString() : "";
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }

    /** Jars the files under dir, named by their path from classes, and the extra entries. */
    private static void jar(Path classes, Path dir, Map<String, byte[]> extra, Path jarFile) throws IOException {
        try (OutputStream out = Files.newOutputStream(jarFile);
                JarOutputStream jar = new JarOutputStream(out);
                Stream<Path> files = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    jar.putNextEntry(new JarEntry(classes.relativize(p).toString().replace(File.separatorChar, '/')));
                    Files.copy(p, jar);
                    jar.closeEntry();
                }
            }
            for (Map.Entry<String, byte[]> entry : extra.entrySet()) {
                jar.putNextEntry(new JarEntry(entry.getKey()));
                jar.write(entry.getValue());
                jar.closeEntry();
            }
        }
    }
}
