/*
 * Starts every process whose status is not Stopped, one at a time and oldest creation time first.
 * It waits 5 seconds before the first start and 30 seconds after each one. Each process is given a
 * fresh handler before the process manager starts it, and the box is then marked as launched on
 * start.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.process.ProcessManager;

import java.util.Comparator;

public class LaunchProcessesOnStartAction {

	public ConsulBox box;

	public void execute() {
		sleep(5);
		box.graph().processList(process -> !process.status().equals(io.mitenix.consul.model.Process.Status.Stopped)).sorted(Comparator.comparing(io.mitenix.consul.model.Process::creationTime)).forEach(process -> {
			// This return only skips the current process. Later processes are each skipped the
			// same way, and the launched-on-start flag is still set afterwards.
			if (box.isShuttingDown().get()) return;
			// Each process gets a new handler for this host.
			process.processHandler(ProcessManager.createProcessHandler(box, process));
			box.processManager().start(process);
			sleep(30);
		});
		Logger.info("Starting launch finished");
		box.processLaunchedOnStart(true);
	}

	/**
	 * An interrupt is caught and ignored, so an interrupted wait simply ends early and the launch
	 * loop carries on.
	 */
	private void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) { }
	}

}
