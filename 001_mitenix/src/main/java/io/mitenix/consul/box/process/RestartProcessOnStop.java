package io.mitenix.consul.box.process;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.model.Process;

/**
 * Starts again a process that ended by itself. Not while the box shuts down, nor once stopped on
 * request.
 */
public class RestartProcessOnStop {
	private final ConsulBox box;

	public RestartProcessOnStop(ConsulBox box) {
		this.box = box;
	}

	public void onStop(Process process) {
		if (box.isShuttingDown().get() || process.status() == Process.Status.Stopped) return;
		box.processManager().start(process);
	}
}
