/*
 * Raises a movement candidate's score when our path would put the predicted reflection of our
 * position across a registered enemy bullet. update runs once per turn before any value call:
 * it prunes inactive bullets from BulletRegistry, takes the current ReactiveMap and keeps the
 * enemy bullets that are registered. value then steps each kept bullet forward tick by tick,
 * maps our lagged position through the map, and counts the first overlap, weighted by the map's
 * hit rate, survival at that delay and the bullet power's weight.
 */
package fnh.aim.gain;

import fnh.a.aim.BulletRegistry;
import fnh.a.aim.ReactiveMap;
import app.geometry.Point;
import app.movement.Candidate;
import app.movement.PlanStats;
import app.movement.Contributor;
import app.movement.Surfer;
import app.movement.Path;
import fnh.a.gunstats.BulletMath;
import fnh.a.tracking.BulletWave;
import fnh.mega.diagnostics.ExperimentSwitches;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import robocode.Bullet;
import robocode.Rules;

/**
 * Scores the expected gain from registered enemy bullets crossing the
 * predicted reflection of our path.
 */
public final class ReflectGain implements Contributor {

    /** Enables the reflection gain term. */
    public static final boolean reflectEnabled = ExperimentSwitches.getBoolean("move.reflectGain", false);

    /**
     * Rebuilt on every update; it stays empty when the term is off or the map is missing or
     * unfitted, so value returns 0.
     */
    private final List<BulletWave> reflectedBullets = new ArrayList<>();
    private ReactiveMap battlefield;
    private long currentTick;

    @Override
    public String name() {
        return "reflectGain";
    }

    public void update(long time, List<BulletWave> enemyBullets) {
        reflectedBullets.clear();
        battlefield = ReactiveMap.current();
        currentTick = time;
        // Pruning runs even when the term is off, so the registry sheds inactive bullets every
        // turn.
        BulletRegistry.prune((Predicate<Bullet>) Bullet::isActive);
        if (!reflectEnabled || battlefield == null || !battlefield.isFitted()) {
            return;
        }
        for (BulletWave bullet : enemyBullets) {
            if (BulletRegistry.contains(bullet.getBullet())) {
                reflectedBullets.add(bullet);
            }
        }
    }

    public boolean hasReflected() {
        return !reflectedBullets.isEmpty();
    }

    @Override
    public double value(Candidate candidate, Surfer surfer) {
        if (reflectedBullets.isEmpty()) {
            return 0;
        }
        Path path = candidate.getWave();
        double gain = 0;
        // Half the robot's width; a bullet counts as touching when both axis gaps are within this
        // plus half the bullet speed.
        double halfBody = 18;

        for (BulletWave bullet : reflectedBullets) {
            double power = bullet.getBullet().getPower();
            double speed = Rules.getBulletSpeed(power);
            double halfBullet = speed / 2;
            // A bullet is followed for at most 150 ticks, or until it leaves the field or our
            // position is unknown.
            for (long time = currentTick + 1; time <= currentTick + 150; time++) {
                Point bulletAt = bullet.positionAt(time);
                if (bulletAt.getX() < 0 || bulletAt.getY() < 0
                        || bulletAt.getX() > battlefield.fieldWidth()
                        || bulletAt.getY() > battlefield.fieldHeight()) {
                    break;
                }
                // Reflection is predicted from where we were bestLag ticks earlier.
                Point myAt = positionAt(path, time - battlefield.bestLag());
                if (myAt == null) {
                    break;
                }
                Point reflectionAt = battlefield.predict(myAt.getX(), myAt.getY(),
                        battlefield.fieldWidth(), battlefield.fieldHeight());
                if (Math.abs(bulletAt.getX() - reflectionAt.getX()) <= halfBody + halfBullet
                        && Math.abs(bulletAt.getY() - reflectionAt.getY()) <= halfBody + halfBullet) {
                    // delay from now, clamped at zero
                    int delay = (int) Math.max(0, time - battlefield.bestLag() - currentTick);
                    gain += battlefield.hitRate() * PlanStats.survivalAt(delay)
                            * BulletMath.bulletValue(power);
                    // Only the first crossing of each bullet adds gain.
                    break;
                }
            }
        }
        return gain;
    }

    /**
     * Our position at the given tick: recalled for past ticks, read from the
     * path (clamped to its ends) afterwards.
     */
    private Point positionAt(Path path, long time) {
        if (time <= currentTick) {
            // Past and current ticks come from the map's recall, not from the path.
            return battlefield.recall(time);
        }
        if (path == null || path.count() == 0) {
            // With no path, the position stays at the current recalled one.
            return battlefield.recall(currentTick);
        }
        // Ticks beyond the path repeat its last point; for example, startTime 100, 20 entries and
        // tick 130 give index 19.
        int index = (int) Math.min(path.count() - 1,
                Math.max(0, time - path.startTime()));
        return new Point(path.xAt(index), path.yAt(index));
    }
}
