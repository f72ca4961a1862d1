/*
 * Builds a ProcessStatus for one process. It reports whether the ProcessManager sees it running,
 * its pid, and its debug port in Debug status. A stopped process adds its exit value, and a
 * running one adds figures read by system(). An unknown process or a malformed request becomes a
 * BadRequest.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.box.schemas.ProcessStatus;
import io.mitenix.consul.box.schemas.SystemStatus;
import io.mitenix.consul.model.Process;
import io.mitenix.consul.service.SystemConnector;

public class GetProcessStatusAction {

	public ConsulBox box;
	public SparkContext context;
	public String process;

	/** Memory, cpu and threads are read over JMX only while the process runs */
	public ProcessStatus execute() throws AlexandriaException {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), this.process);
		if (process == null) throw new BadRequest("Unknown process " + this.process);
		boolean running = box.processManager().isRunning(process);
		ProcessStatus status = new ProcessStatus().id(process.identifier()).pid(process.pid()).running(running);
		// The debug port is reported only when the process's status is Debug.
		if (process.status() == Process.Status.Debug) status.debugPort(process.debugPort());
		// A stopped process returns early, so no JMX connection is tried.
		if (!running) return status.exitValue(box.processManager().exitValue(process));
		SystemStatus system = system(process.pid());
		// When the JMX read failed, the status is still returned, without memory, cpu or threads.
		return system == null ? status : status.memory(system.memory()).cpu(system.cpu()).threads(system.threads());
	}

	/** null when the process's JMX figures cannot be read */
	static SystemStatus system(int pid) {
		// Any failure in connect, status or close is logged and turns into null.
		try {
			SystemConnector connector = new SystemConnector(pid);
			connector.connect();
			SystemStatus system = connector.status();
			connector.close();
			return system;
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Rethrows the given error as a BadRequest carrying its message.
	 */
	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest(e.getMessage());
	}
}
