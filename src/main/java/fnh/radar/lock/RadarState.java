/*
 * The phases that LockingRadar's tick moves through; STARTUP and SEARCH share one branch.
 */
package fnh.radar.lock;

enum RadarState {
    INIT,
    STARTUP,
    SEARCH,
    LOCK;
}
