/*
 * Meant to run repeatedly. Each call walks every process in the graph and publishes one
 * ProcessStatus for it to the terminal, and does nothing when no terminal is set.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.process.ProcessStatus;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.oshi.ServerInfoProvider;
import io.mitenix.consul.model.Process;

import java.time.Instant;
import java.util.ArrayList;

/**
 * Publishes one status per process: the exit value once it ended, the debug port while debugged.
 */
public class ScheduleProcessStatusAction {

	public ConsulBox box;

	public void execute() {
		if (box.terminal() == null) return;
		ServerInfoProvider provider = new ServerInfoProvider();
		// Iterates a copy, so processes added to or deleted from the graph during the loop do not
		// affect it.
		for (Process process : new ArrayList<>(box.graph().processList())) {
			boolean running = box.processManager().isRunning(process);
			// Open files are read only for running processes and the exit value only for ended
			// ones. The manager gives -1000 there when the process has no handler.
			box.terminal().publish(new ProcessStatus().ts(Instant.now()).serverId(box.serverId()).id(process.identifier()).running(running).pid(process.pid())
					.exitValue(running ? null : box.processManager().exitValue(process))
					.debugPort(process.status() == Process.Status.Debug ? process.debugPort() : null)
					.openFiles(running ? provider.openFiles(process.pid()) : null));
		}
	}
}
