/*
 * Why the planned shot has its power, set during BulletQuery planning.
 */
package fnh.a.gunstats;

enum ShotMode {
    NORMAL, KILL, FLOOR, DEAD, INTERCEPT
}
