/*
 * Implements both radar hooks as empty methods, so a subclass overrides only the ones it needs.
 */
package fnh.radar;

import robocode.ScannedRobotEvent;

public class NoOpRadarStrategy implements RadarStrategy {
    @Override
    public void tick() {
        // no-op
    }

    @Override
    public void onScanned(ScannedRobotEvent event) {
        // no-op
    }
}
