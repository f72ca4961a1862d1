/*
 * Request action that looks up one named parameter of a process found by identifier. An unknown
 * process, or any error passed to onMalformedRequest, becomes a BadRequest.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;

public class GetProcessParameterAction {

	public ConsulBox box;
	public SparkContext context;
	public String process;
	public String name;

	/** null when the process has no such parameter */
	public String execute() throws AlexandriaException {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), this.process);
		if (process == null) throw new BadRequest("Unknown process " + this.process);
		// Parameters are matched by exact, case-sensitive name.
		Process.Parameter parameter = process.parameter(p -> name.equals(p.name()));
		return parameter == null ? null : parameter.value();
	}

	/**
	 * Rethrows the given error as a BadRequest carrying its message.
	 */
	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest(e.getMessage());
	}
}
