/*
 * Resets a process found by identifier through the process manager, then saves it in the graph on
 * success.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;

public class ResetProcessAction {

	public ConsulBox box;
	public String processId;

	/** Stops it and moves its home aside */
	public Boolean execute() {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		// reset returns false for an unknown process, so save$ is never reached with null. Saving
		// persists the Stopped status that stop sets only in memory.
		if (!box.processManager().reset(process)) return false;
		process.save$();
		return true;
	}
}
