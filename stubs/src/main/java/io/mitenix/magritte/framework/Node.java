// Stand-in for the graph framework's node (not available): id, concepts, owner or stash, and one cached layer per concept.
package io.mitenix.magritte.framework;

import java.util.ArrayList;
import java.util.List;

public class Node {
	final Graph graph;
	final String id;
	final Node owner;
	final String stash;
	private final List<Concept> concepts = new ArrayList<>();
	final List<Layer> layers = new ArrayList<>();

	Node(Graph graph, String id, Node owner, String stash) {
		this.graph = graph;
		this.id = id;
		this.owner = owner;
		this.stash = stash;
	}

	void add(Concept concept) {
		concepts.add(concept);
		layers.add(concept.newLayer(this));
	}

	public String id() {
		return id;
	}

	public Graph graph() {
		return graph;
	}

	public List<Concept> conceptList() {
		return new ArrayList<>(concepts);
	}

	public boolean is(String concept) {
		return concepts.stream().anyMatch(c -> c.id().equals(concept));
	}

	public <T extends Layer> T as(Class<T> layer) {
		for (Layer l : layers) if (layer.isInstance(l)) return layer.cast(l);
		return null;
	}

	public void set(Layer layer, String variable, List<?> values) {
		layer.set$(variable, values);
	}

	String stash() {
		return owner == null ? stash : owner.stash();
	}
}
