/*
 * Maps the integer codes printed by the status script to readable labels in a fixed table that is
 * built once when the class loads. Each code in the table is zero or a single power of two.
 */
package io.mitenix.consul.printermonitoringactivity;

import java.util.HashMap;
import java.util.Map;

public class PrinterStates {
	/**
	 * Filled only by the static block and only read afterwards.
	 */
	private static final Map<Integer, String> states = new HashMap<>();

	static {
		states.put(0, "Ok");
		states.put(1, "Paused");
		states.put(1024, "Printing");
		states.put(1048576, "User Intervention");
		states.put(128, "Offline");
		states.put(131072, "Toner Low");
		states.put(16, "Paper Out");
		states.put(16384, "Processing");
		states.put(16777216, "Power Save");
		states.put(2, "Error");
		states.put(2048, "Output Bin Full");
		states.put(2097152, "Out Of Memory");
		states.put(256, "Io Active");
		states.put(262144, "No Toner");
		states.put(32, "Manual Feed");
		states.put(32768, "Initializing");
		states.put(4, "Pending Deletion");
		states.put(4096, "Not Available");
		states.put(4194304, "Door Open");
		states.put(512, "Busy");
		states.put(524288, "Page Punt");
		states.put(64, "Paper Problem");
		states.put(65536, "Warming Up");
		states.put(8, "Paper Jam");
		states.put(8192, "Waiting");
		states.put(8388608, "Server_unknown");
	}

	public static String get(int value) {
		// Lookup is by exact value: 128 gives "Offline", but 1025 (1024 + 1) is not a key and
		// gives "Unknown".
		return states.getOrDefault(value, "Unknown");
	}
}
