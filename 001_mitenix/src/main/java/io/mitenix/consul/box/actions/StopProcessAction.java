package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;

public class StopProcessAction {

	public ConsulBox box;
	public String processId;

	/** Saved as Stopped, so it is not launched again when the box starts */
	public Boolean execute() {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		if (!box.processManager().stop(process)) return false;
		process.save$();
		return true;
	}
}
