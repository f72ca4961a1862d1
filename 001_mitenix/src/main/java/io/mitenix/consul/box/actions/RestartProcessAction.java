package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;

public class RestartProcessAction {

	public ConsulBox box;
	public String processId;

	/** false when the process is unknown or not deployed */
	public Boolean execute() {
		return box.processManager().restart(ProcessFinder.processFromIdentifier(box.graph(), processId));
	}
}
