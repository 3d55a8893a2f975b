/*
 * Reads experiment switches from one classpath properties file, loading it on the first lookup and
 * caching the result, so every getter sees the same values for the rest of the run. Each getter
 * returns its default when a key is absent. A present but malformed number or flag is logged as an
 * error and thrown as IllegalArgumentException.
 */
package fnh.mega.diagnostics;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Switches for experiments, read from <code>/fnh/mega/experiment.properties</code>
 * on the classpath.
 * <p>
 * Without the file, or under a security manager, the switches are not read
 * and every switch has its default.
 *
 * @see Logger
 */
public final class ExperimentSwitches {

	private static Properties properties;

	private ExperimentSwitches() {
	}

	/**
	 * Later calls return the cached object, so a skipped or failed load stays empty for the run
	 * and is never retried.
	 */
	private static Properties loadProperties() {
		if (properties == null) {
			final Properties result = new Properties();
			if (hasSecurityManager()) {
				// Under a security manager the file is not read
				properties = result;
				return properties;
			}
			// A missing resource gives a null stream and leaves the switches empty without a log
			// line; a file that is found is logged as a warning with all its entries.
			try (InputStream in = ExperimentSwitches.class.getResourceAsStream("/fnh/mega/experiment.properties")) {
				if (in != null) {
					result.load(in);
					Logger.getInstance().warning("Experiment ON: " + result);
				}
			} catch (IOException | SecurityException e) {
				Logger.getInstance().error("Experiment switches not read, using the defaults: " + e);
				// Drops any entries loaded before the failure, so a partly read file never mixes
				// with the defaults.
				result.clear();
			}
			properties = result;
		}
		return properties;
	}

	/**
	 * Package-private so that SkipInjector applies the same security-manager rule to its own file.
	 */
	static boolean hasSecurityManager() {
		return System.getSecurityManager() != null;
	}

	/**
	 * @param key      the property name
	 * @param fallback the default
	 * @return the string, or the default when not set
	 */
	public static String getString(final String key, final String fallback) {
		return loadProperties().getProperty(key, fallback);
	}

	/**
	 * @param key      the property name
	 * @param fallback the default
	 * @return the number, or the default when not set
	 * @throws IllegalArgumentException on a value that is not a number
	 */
	public static double getDouble(final String key, final double fallback) {
		final String value = loadProperties().getProperty(key);
		if (value == null) {
			return fallback;
		}
		try {
			// Surrounding spaces are trimmed first, so a value of "2.5 " still parses as 2.5.
			return Double.parseDouble(value.trim());
		} catch (final NumberFormatException e) {
			throw badValue(key, value, "a number");
		}
	}

	/**
	 * @param key      the property name
	 * @param fallback the default
	 * @return the integer, or the default when not set
	 * @throws IllegalArgumentException on a value that is not an integer
	 */
	public static int getInt(final String key, final int fallback) {
		final String value = loadProperties().getProperty(key);
		if (value == null) {
			return fallback;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (final NumberFormatException e) {
			throw badValue(key, value, "an integer");
		}
	}

	/**
	 * @param key      the property name
	 * @param fallback the default
	 * @return the flag, or the default when not set
	 * @throws IllegalArgumentException on a value that is neither true nor false
	 */
	public static boolean getBoolean(final String key, final boolean fallback) {
		final String value = loadProperties().getProperty(key);
		if (value == null) {
			return fallback;
		}
		final String text = value.trim();
		// Case is ignored, so TRUE and False are accepted; anything else, such as yes or 1,
		// throws.
		if (text.equalsIgnoreCase("true")) {
			return true;
		}
		if (text.equalsIgnoreCase("false")) {
			return false;
		}
		throw badValue(key, value, "true or false");
	}

	/**
	 * Logs before returning, so the message appears even when a caller catches the exception; the
	 * callers throw the returned value.
	 */
	private static IllegalArgumentException badValue(final String key, final String value, final String expected) {
		final String message = "Experiment switch " + key + "=" + value + " is not " + expected;
		Logger.getInstance().error(message);
		return new IllegalArgumentException(message);
	}

}
