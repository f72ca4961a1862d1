// Stand-in for the alexandria framework's logger (not available): writes to the java.util.logging global logger.
package io.mitenix.alexandria.logger;

import java.util.logging.Level;

public final class Logger {
	private static final java.util.logging.Logger global = java.util.logging.Logger.getGlobal();

	private Logger() {
	}

	public static void trace(String message) {
		global.log(Level.FINEST, message);
	}

	public static void debug(String message) {
		global.log(Level.FINE, message);
	}

	public static void info(String message) {
		global.log(Level.INFO, message);
	}

	public static void warn(String message) {
		global.log(Level.WARNING, message);
	}

	public static void error(String message) {
		global.log(Level.SEVERE, message);
	}

	public static void error(Throwable e) {
		global.log(Level.SEVERE, e.toString(), e);
	}

	public static void error(String message, Throwable e) {
		global.log(Level.SEVERE, message, e);
	}
}
