/*
 * Concrete graph wrapper that adds nothing to AbstractGraph beyond its single-Graph constructor.
 */
package io.mitenix.consul.graph;

import io.mitenix.magritte.framework.Graph;

public class ConsulGraph extends AbstractGraph {

	public ConsulGraph(Graph graph) {
		super(graph);
	}

}
