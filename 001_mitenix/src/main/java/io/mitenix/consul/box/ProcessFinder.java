package io.mitenix.consul.box;

import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.consul.model.Process;

public class ProcessFinder {

	/** null when no process has that identifier */
	public static Process processFromIdentifier(ConsulGraph graph, String identifier) {
		return graph.processList(p -> p.identifier().equals(identifier)).findFirst().orElse(null);
	}
}
