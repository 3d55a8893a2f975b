package recency.shadow;

import app.geometry.Point;
import robocode.Bullet;

/** One fired shot awaiting scoring. */
final class ShotRecord {
    long waveIndex;
    Bullet bullet;
    Point origin;
    double speed;
    long startTime;
    Point heading;
    double lateralOffset;
    int firedTick;
    boolean active = true;
    boolean reached;

    /**
     * Set by markMiss; excludes the shot from the outcome split.
     */
    boolean missed;

    /**
     * Whether the shot hit the tank
     */
    boolean hit;

    /**
     * maxAge is min(72, age) when the shot is queued; attempts counts budget deferrals, and the
     * shot is dropped after ten.
     */
    int maxAge, attempts;
}
