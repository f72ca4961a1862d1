/*
 * Sets one named parameter of a process found by identifier and saves it, answering true, or false
 * when the process or the parameter is missing; onMalformedRequest rethrows any error as a
 * BadRequest carrying its message.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;

public class PostProcessParameterAction {
	public String process;
	public ConsulBox box;
	public SparkContext context;
	public String name;
	public String value;

	public Boolean execute() {
		io.mitenix.consul.model.Process process = ProcessFinder.processFromIdentifier(box.graph(), this.process);
		if(process == null)
			return false;
		// Names match exactly; with duplicate names only the first in parameterList is changed.
		io.mitenix.consul.model.Process.Parameter parameter = process.parameterList().stream().filter(p -> name.equals(p.name())).findFirst()
				.orElse(null);
		if(parameter == null)
			return false;
		parameter.value(value);
		parameter.save$();
		return true;
	}

	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest(e.getMessage());
	}
}
