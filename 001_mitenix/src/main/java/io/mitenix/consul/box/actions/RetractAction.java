package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;

public class RetractAction {

	public ConsulBox box;
	public String processId;

	/** Stops it, removes its home, run directory and log, and deletes it from the graph */
	public Boolean execute() {
		return box.processManager().retract(ProcessFinder.processFromIdentifier(box.graph(), processId));
	}
}
