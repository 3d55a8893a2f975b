package app.movement;

import java.util.List;

//directed stretches relative to the enemy: advance toward it, retreat from it, and push away from the wall nearest it
public final class SteeringCandidates implements CandidateGenerator{
	@Override
	public void generate(Surfer plan, List candidates){
		if(!plan.fixedCenter) return;
		double x= plan.me.x - plan.centerX, y= plan.me.y - plan.centerY;
		double range= java.lang.Math.sqrt(x*x + y*y);
		// At zero range there is no bearing, so nothing is added.
		if(range == 0) return;
		double bearX= x/range, bearY= y/range;
		//advance to 150 closer, but no nearer than 120 to the enemy
		double distance= java.lang.Math.max(120, range - 150);
		addIfFree("advance", plan.centerX + bearX*distance, plan.centerY + bearY*distance, plan, candidates);
		distance= range + 150;
		addIfFree("retreat", plan.centerX + bearX*distance, plan.centerY + bearY*distance, plan, candidates);
		// Based on the wall nearest the enemy, not the wall nearest me.
		double[] wall= awayFromWall(plan.centerX, plan.centerY, plan.field);
		// Clamped to 120..300: range 500 gives 300, and range 80 gives 120.
		distance= java.lang.Math.max(120, java.lang.Math.min(range, 300));
		addIfFree("push", plan.centerX + wall[0]*distance, plan.centerY + wall[1]*distance, plan, candidates);
	}

	private static void addIfFree(String name, double x, double y, Surfer plan, List candidates){
		// Points failing contains with margin 50 are dropped, so fewer than three candidates can
		// result.
		if(plan.field.contains(x, y, 50.0)) candidates.add(RandomCandidates.makeCandidate(name, x, y, plan));
	}

	//unit vector pointing away from the wall nearest (x, y)
	static double[] awayFromWall(double x, double y, Battlefield board){
		double toLeft= x, toRight= board.getWidth() - x;
		double toBottom= y, toTop= board.getHeight() - y;
		double nearest= java.lang.Math.min(java.lang.Math.min(toLeft, toRight), java.lang.Math.min(toBottom, toTop));
		// Ties go to left, then right, then bottom, then top.
		if(nearest == toLeft) return new double[] { 1, 0 };
		if(nearest == toRight) return new double[] { -1, 0 };
		if(nearest == toBottom) return new double[] { 0, 1 };
		return new double[] { 0, -1 };
	}
}
