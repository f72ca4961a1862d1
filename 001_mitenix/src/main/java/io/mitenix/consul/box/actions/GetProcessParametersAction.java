/*
 * Lists the parameters of a process found by identifier as name=value strings, for example
 * heap=512m. An unknown process, or any error passed to onMalformedRequest, becomes a BadRequest.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;

import java.util.List;
import java.util.stream.Collectors;

public class GetProcessParametersAction {

	public ConsulBox box;
	public SparkContext context;
	public String process;

	/** As name=value */
	public List<String> execute() throws AlexandriaException {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), this.process);
		if (process == null) throw new BadRequest("Unknown process " + this.process);
		// The order follows the process's parameter list; a null value prints as the text null, as
		// in heap=null.
		return process.parameterList().stream().map(p -> p.name() + "=" + p.value()).collect(Collectors.toList());
	}

	/**
	 * Rethrows the given error as a BadRequest carrying its message.
	 */
	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest(e.getMessage());
	}
}
