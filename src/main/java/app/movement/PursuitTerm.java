package app.movement;

import fnh.mega.diagnostics.ExperimentSwitches;
import fnh.a.gunstats.ExchangeRates;
import fnh.aim.gain.Flags;

//penalizes paths an enemy can chase down: starting at the center it closes in by up to maxDisplacement per segment,
//to no nearer than 36, and the expected damage at each distance from FROM_INDEX on is summed
public final class PursuitTerm implements Contributor{
	static final boolean DANGER_ENABLED = Flags.pursuitEnabled && ExperimentSwitches.getBoolean("move.pursuitDanger", true);
	static final double WEIGHT = ExperimentSwitches.getDouble("move.pursuitWeight", 1.0);
	static final double MIN_LOAD = ExperimentSwitches.getDouble("move.pursuitMin", 3.0);
	static final int FROM_INDEX = ExperimentSwitches.getInt("move.pursuitFrom", 10);

	@Override
	public String name(){
		return "pursuit";
	}

	@Override
	public double value(Candidate candidate, Surfer info){
		if(!DANGER_ENABLED || !info.fixedCenter) return 0;
		//below the minimum step the term only counts at close range
		if(info.maxDisplacement < MIN_LOAD && !info.isCloseRange()) return 0;
		Path path= candidate.getWave();
		double attX= info.centerX, attY= info.centerY;
		double damage= 0;
		int nearIndex= path.count() - 1;
		for(int i= 1; i <= nearIndex; i++){
			double dx= path.xAt(i) - attX, dy= path.yAt(i) - attY;
			double dist= java.lang.Math.sqrt(dx*dx + dy*dy);
			// Example: at 100 with maxDisplacement 8 it closes to 92. At 40 it closes only 4, stopping at
			// 36.
			double step= java.lang.Math.min(info.maxDisplacement, java.lang.Math.max(0, dist - 36.0));
			// At distance 0 there is no direction, so the pursuer stays put.
			if(dist > 0){
				attX+= dx/dist*step;
				attY+= dy/dist*step;
				dist-= step;
			}
			if(i >= FROM_INDEX){
				damage+= ExchangeRates.expectedDamage(dist);
				// The small slack catches a distance of 36 that rounding left a hair above after
				// the step.
				if(dist <= 36.000000001) damage+= 1.8;
			}
		}
		return -WEIGHT*damage;
	}
}
