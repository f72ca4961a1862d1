/*
 * Returns the identifier of each process in the box's graph, in list order; an empty graph gives
 * an empty list.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.model.Process;

import java.util.List;
import java.util.stream.Collectors;

public class GetProcessesAction {

	public ConsulBox box;
	public SparkContext context;

	/** The identifiers of the graph's processes */
	public List<String> execute() {
		return box.graph().processList().stream().map(Process::identifier).collect(Collectors.toList());
	}
}
