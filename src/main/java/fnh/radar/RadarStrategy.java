/*
 * The two hooks a radar answers: a step run every tick and a reaction to each scan.
 */
package fnh.radar;

import robocode.ScannedRobotEvent;

public interface RadarStrategy {
    void tick();
    void onScanned(ScannedRobotEvent event);
}
