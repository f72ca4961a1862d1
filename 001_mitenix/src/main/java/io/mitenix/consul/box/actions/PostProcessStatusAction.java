/*
 * Starts, debugs or stops a process found by identifier and answers with a number. An unknown
 * process, an unknown operation or a malformed request becomes a BadRequest.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.box.process.ProcessManager;
import io.mitenix.consul.model.Process;

public class PostProcessStatusAction {

	public ConsulBox box;
	public SparkContext context;
	public String process;
	public String operation;
	public Boolean debugging;

	/** start gives the pid (-1 when it failed), stop the exit value */
	public Integer execute() throws AlexandriaException {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), this.process);
		if (process == null) throw new BadRequest("Unknown process " + this.process);
		ProcessManager manager = box.processManager();
		// debugging must be non-null here, because it is unboxed for the condition; the pid is
		// read after the manager has acted.
		if ("start".equals(operation)) return (debugging ? manager.debug(process) : manager.start(process)) ? process.pid() : -1;
		// Operations other than start and stop are rejected as a BadRequest.
		if (!"stop".equals(operation)) throw new BadRequest("Unknown operation " + operation);
		// Unlike ChangeProcessStateAction, this ignores the stop result and saves the process
		// either way.
		manager.stop(process);
		process.save$();
		return manager.exitValue(process);
	}

	/**
	 * Rethrows the given error as a BadRequest carrying its message.
	 */
	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest(e.getMessage());
	}
}
