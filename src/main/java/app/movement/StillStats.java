/*
 * Plain counters filled by StillShot and formatted into one report line, with the mean set to 0
 * when there were no shots.
 */
package app.movement;

import java.util.Locale;

/**
 * Counters for the still-shot report.
 **/
final class StillStats {
	
	long shots;
	double totalValue;
	long stillWinners;

	String summary() {
		return String.format(Locale.ROOT, "Still shot: %d ticks with an aim tick ahead, mean long-still value %.3f, winner long still then on %d",
				this.shots, this.shots==0 ? 0 : this.totalValue/this.shots, this.stillWinners);
	}
}
