/*
 * Builds a fresh Graph, optionally over a given Store, and loads the Consul language from
 * AbstractGraph._language. It then loads the starting model, given as Stash objects or as names,
 * and returns the graph wrapped as a ConsulGraph.
 */
package io.mitenix.consul.model;

import io.mitenix.magritte.framework.Graph;
import io.mitenix.magritte.framework.Store;
import io.mitenix.magritte.io.model.Stash;

public class ConsulGraph extends AbstractGraph {

	public ConsulGraph(Graph graph) {
		super(graph);
	}

	/**
	 * Passes the earlier wrapper so that its process list and Info carry over.
	 */
	public ConsulGraph(Graph graph, ConsulGraph wrapper) {
		super(graph, wrapper);
	}

	public static ConsulGraph load(Stash... startingModel) {
		return new Graph().loadLanguage("Consul", _language()).loadStashes(startingModel).as(ConsulGraph.class);
	}

	public static ConsulGraph load(Store store, Stash... startingModel) {
		return new Graph(store).loadLanguage("Consul", _language()).loadStashes(startingModel).as(ConsulGraph.class);
	}

	public static ConsulGraph load(String... startingModel) {
		return new Graph().loadLanguage("Consul", _language()).loadStashes(startingModel).as(ConsulGraph.class);
	}

	public static ConsulGraph load(Store store, String... startingModel) {
		return new Graph(store).loadLanguage("Consul", _language()).loadStashes(startingModel).as(ConsulGraph.class);
	}
}
