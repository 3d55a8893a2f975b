/*
 * Plain counters filled by Gunner and formatted into one report line.
 */
package app.movement;

import java.util.Locale;

/**
 * Counters for the still-movement gun report.
 **/
final class Stats {

    long calls;
    long checked;
    long fired;
    long heatBlocked;
    long nearMisses;
    long misses;
    long picked;
    long slowTurns;

    String summary() {
        return String.format(Locale.ROOT, "Gunner: %d calls, %d checked, %d fired, %d heat-blocked, %d near misses, %d misses; %d picked, %d slow turns",
                this.calls, this.checked, this.fired, this.heatBlocked, this.nearMisses, this.misses, this.picked, this.slowTurns);
    }
}
