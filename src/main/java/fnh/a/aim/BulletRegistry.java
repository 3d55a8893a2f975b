/*
 * The bullets registered for the reflection gain. ReflectGain prunes the ones that are no longer
 * active every turn, and it and BulletGain ask whether a bullet is registered.
 */
package fnh.a.aim;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import robocode.Bullet;

public final class BulletRegistry {

    private static final Set<Bullet> bullets = new HashSet<>();

    private BulletRegistry() {
    }

    public static boolean contains(Bullet bullet) {
        return bullets.contains(bullet);
    }

    /** Drops every registered bullet that fails keep. */
    public static void prune(Predicate<Bullet> keep) {
        bullets.removeIf(keep.negate());
    }
}
