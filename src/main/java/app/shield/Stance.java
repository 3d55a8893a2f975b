/*
 * Names the two stances ShieldStrategy switches between: standing STILL or SURF.
 */
package app.shield;

public enum Stance {
	STILL, SURF
}
