package io.mitenix.consul.box.actions;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;

public class ParameterAction {
	public String processId;
	public ConsulBox box;
	public String name;
	public String value;

	/**
	 * Returns false and changes nothing when the process or named parameter is missing.
	 */
	public Boolean execute() {
		io.mitenix.consul.graph.Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		if(process == null)
			return false;
		// Only the first parameter matching name is updated; name must be non-null.
		io.mitenix.consul.graph.Process.Parameter parameter = process.parameterList().stream().filter(p -> name.equals(p.name())).findFirst()
				.orElse(null);
		if(parameter == null)
			return false;
		parameter.value(value);
		parameter.save$();
		return true;
	}
}
