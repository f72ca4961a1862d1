// Stand-in for the graph framework's concept (not available): a language concept, its layer class and its default values.
package io.mitenix.magritte.framework;

import java.util.ArrayList;
import java.util.List;

public class Concept {
	private final String id;
	final Class<? extends Layer> layerClass;
	private final List<io.mitenix.magritte.io.model.Variable> variables;
	private final Graph graph;

	Concept(Graph graph, String id, Class<? extends Layer> layerClass, List<io.mitenix.magritte.io.model.Variable> variables) {
		this.graph = graph;
		this.id = id;
		this.layerClass = layerClass;
		this.variables = variables;
	}

	public String id() {
		return id;
	}

	public Node createNode(String name, Node owner) {
		Node node = graph.newNode(this, name, owner, null);
		graph.attach(node);
		return node;
	}

	Layer newLayer(Node node) {
		try {
			return layerClass.getConstructor(Node.class).newInstance(node);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	void applyDefaults(Layer layer) {
		for (io.mitenix.magritte.io.model.Variable v : variables)
			layer.load$(v.name, new ArrayList<>(v.values));
	}
}
