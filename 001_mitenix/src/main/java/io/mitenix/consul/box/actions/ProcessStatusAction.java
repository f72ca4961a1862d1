/*
 * Builds a one-off ProcessStatus for a process found by identifier, adding fields the further it
 * gets. An unknown process gets only id and running. A known one adds pid and debug port, an ended
 * one its exit value, and a running one its open files plus memory, cpu and threads.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.process.ProcessStatus;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.box.oshi.ServerInfoProvider;
import io.mitenix.consul.box.schemas.SystemStatus;
import io.mitenix.consul.model.Process;

import java.time.Instant;

public class ProcessStatusAction {

	public ConsulBox box;
	public String processId;

	/** Memory, cpu, threads and open files are read only while the process runs; an unknown process is not running */
	public ProcessStatus execute() {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		// isRunning accepts null, so this can run before the null check below, and it is false for
		// an unknown process.
		boolean running = box.processManager().isRunning(process);
		ProcessStatus status = new ProcessStatus().ts(Instant.now()).serverId(box.serverId()).id(processId).running(running);
		if (process == null) return status;
		status.pid(process.pid()).debugPort(process.status() == Process.Status.Debug ? process.debugPort() : null);
		if (!running) return status.exitValue(box.processManager().exitValue(process));
		status.openFiles(new ServerInfoProvider().openFiles(process.pid()));
		SystemStatus system = GetProcessStatusAction.system(process.pid());
		// system may be null, and then the status is returned without memory, cpu and threads.
		return system == null ? status : status.memory(system.memory()).cpu(system.cpu()).threads(system.threads());
	}
}
