package app.movement;

import java.util.List;

//up to six stretches to random points 60 to 250 away, five tries each to land one inside the field
public final class RandomCandidates implements CandidateGenerator{
	//go to (x, y), then orbit in the direction the point lies from my bearing around the enemy
	static Candidate makeCandidate(String name, double x, double y, Surfer plan){
		double bearing= java.lang.StrictMath.atan2(plan.me.x -plan.centerX,
											   plan.me.y -plan.centerY );
		// +1 when the sine of the angle from the bearing to the point's direction is zero or
		// positive, else -1.
		int sign= java.lang.StrictMath.sin(
				java.lang.StrictMath.atan2(x - plan.me.x, y - plan.me.y) - bearing
											) >= 0 ? 1 : -1;
		Plan stretch= Plan.builder()
.add(new GoToDrive(x, y, 8),
			  StopCondition.untilNear(x, y, 5, plan.me.time + 40))
.build(plan.createOrbit(sign));
		return new Candidate(name, stretch);
	}

	@Override
	public void generate(Surfer plan, List candidates){
		// At most six candidates. Each try stops at its first point inside the field, and a try
		// whose five points all fall outside adds none.
		for(int tries= 0; tries < 6; tries++)
			for(int i= 0; i < 5; i++){
				double angle= plan.random.nextDouble() *2*java.lang.Math.PI;
				double distance= 60 + plan.random.nextDouble() * 190;
				double x= plan.me.x +distance * java.lang.Math.sin(angle);
				double y= plan.me.y +distance * java.lang.Math.cos(angle);
				if(!plan.field.contains(x, y, 50.0)) continue;
				Candidate stretch= makeCandidate("random", x, y, plan);
				stretch.bucket= CandidateRanker.bucketOf(plan,
							  angle, distance);
				candidates.add(stretch);
				break;
			}
	}
}
