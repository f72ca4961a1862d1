package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.oshi.OSValidator;

public class RebootAction {

	public ConsulBox box;

	/** Reboots the host; true when the command was accepted */
	public Boolean execute() throws Exception {
		ProcessBuilder builder = OSValidator.isWindows() ? new ProcessBuilder("shutdown", "/r", "/t", "0") : new ProcessBuilder("reboot");
		return builder.inheritIO().start().waitFor() == 0;
	}
}
