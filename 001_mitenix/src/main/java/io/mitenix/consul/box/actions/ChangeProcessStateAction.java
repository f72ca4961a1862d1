/*
 * Starts, debugs or stops a process found by identifier through the box's ProcessManager, and
 * saves the process only after a successful stop.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.box.process.ProcessManager;
import io.mitenix.consul.model.Process;

public class ChangeProcessStateAction {

	public ConsulBox box;
	public String process;
	public String operation;
	public Boolean debugging;

	/** false for an unknown process or operation */
	public Boolean execute() {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), this.process);
		ProcessManager manager = box.processManager();
		// A null debugging counts as false, which gives a plain start.
		if ("start".equals(operation)) return Boolean.TRUE.equals(debugging) ? manager.debug(process) : manager.start(process);
		// Any operation other than start or stop, or a stop the manager refuses, returns false
		// without saving.
		if (!"stop".equals(operation) || !manager.stop(process)) return false;
		process.save$();
		return true;
	}
}
