/*
 * Writes every message as one line with a level tag to one shared print stream, which is
 * System.out until setOutput swaps it for all later messages. getInstance creates the shared
 * instance on first use.
 */
package fnh.mega.diagnostics;

import java.io.PrintStream;

/**
 * The log of the robot, printed to <code>System.out</code> unless redirected.
 *
 * @see ExperimentSwitches
 */
public class Logger {

	/** Whether the robot's statistics and summary lines are logged; the guarded lines are skipped when off. */
	public static boolean enabled = true;

	/** Whether the detailed lines (round-end and turn-budget statistics) are logged as well. */
	public static boolean verbose = true;

	private static Logger instance;

	private PrintStream out = System.out;

	public static Logger getInstance() {
		if (instance == null) {
			instance = new Logger();
		}
		return instance;
	}

	/**
	 * Redirects the output.
	 * @param out the new output
	 */
	public void setOutput(final PrintStream out) {
		this.out = out;
	}

	/**
	 * Prints an error.
	 * @param message the complete message
	 */
	public void error(final String message) {
		// The tags are padded to the width of WARNING, so messages of every level start in the
		// same column.
		out.println("ERROR   " + message);
	}

	/**
	 * Prints a warning.
	 * @param message the complete message
	 */
	public void warning(final String message) {
		out.println("WARNING " + message);
	}

	/**
	 * Prints debug information.
	 * @param message the complete message
	 */
	public void debug(final String message) {
		out.println("DEBUG   " + message);
	}

}
