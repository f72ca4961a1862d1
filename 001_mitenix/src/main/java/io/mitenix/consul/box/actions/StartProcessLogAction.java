package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;

/**
 * Follows again the logs of the processes that kept running while the box was down.
 */
public class StartProcessLogAction {

	public ConsulBox box;

	public void execute() {
		box.graph().processList(p -> box.processManager().isRunning(p)).forEach(p -> box.logHandler().log(p));
	}
}
