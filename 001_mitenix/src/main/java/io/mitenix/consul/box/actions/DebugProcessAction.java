package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;

public class DebugProcessAction {

	public ConsulBox box;
	public String processId;
	public Integer port;

	/** false when the process is unknown or not deployed; a given port replaces the process's debug port */
	public Boolean execute() {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		if (process != null && port != null) process.debugPort(port);
		return box.processManager().debug(process);
	}
}
