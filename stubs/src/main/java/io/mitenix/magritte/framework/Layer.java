// Stand-in for the graph framework's layer (not available): the typed face of a node; saves and deletes through its graph.
package io.mitenix.magritte.framework;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Layer {
	private final Node node;

	protected Layer(Node node) {
		this.node = node;
	}

	public Node core$() {
		return node;
	}

	public <T extends Layer> T a$(Class<T> layer) {
		return node.as(layer);
	}

	public void save$() {
		node.graph().save(node);
	}

	public void delete$() {
		node.graph().remove(node);
	}

	protected Map<String, List<?>> variables$() {
		return new LinkedHashMap<>();
	}

	protected void load$(String name, List<?> values) {
	}

	protected void set$(String name, List<?> values) {
	}

	protected List<Node> componentList$() {
		return new ArrayList<>();
	}

	protected void addNode$(Node node) {
	}

	protected void removeNode$(Node node) {
	}
}
