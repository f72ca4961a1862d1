package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.model.Process;

/**
 * On Windows processes end with the box, which keeps them Running in the graph: starts them again.
 */
public class StartWindowsProcessesOnBootAction {

	public ConsulBox box;

	public void execute() {
		box.graph().processList(p -> p.status() == Process.Status.Running).forEach(p -> box.processManager().start(p));
	}
}
