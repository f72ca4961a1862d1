/*
 * Answers with a ProcessLog event stamped now. It holds the box's server id, the requested process
 * id, and that process's last execution log from the box's log handler.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.process.ProcessLog;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;

import java.time.Instant;

public class ProcessLogAction {

	public ConsulBox box;
	public String processId;

	/** The log of the last run; no value for an unknown process */
	public ProcessLog execute() {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		// The requested id is echoed even when no process matches.
		return new ProcessLog().ts(Instant.now()).serverId(box.serverId()).id(processId).value(process == null ? null : box.logHandler().lastExecutionLog(process));
	}
}
