/*
 * Reads the os.name property once at class load, lowercased, and checks it for Windows or a
 * Unix-like system by substring.
 */
package io.mitenix.consul.box.oshi;

public class OSValidator {
	private static final String OS = System.getProperty("os.name").toLowerCase();

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isUnix() {
		return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
	}
}
