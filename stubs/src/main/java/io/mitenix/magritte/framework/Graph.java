// Stand-in for the graph framework's graph (not available): concepts of a language, root nodes per stash, typed wrappers,
// saving each stash through its Store with the Kryo codec of io.mitenix.magritte.io.
package io.mitenix.magritte.framework;

import io.mitenix.magritte.framework.stores.ResourcesStore;
import io.mitenix.magritte.framework.utils.I18n;
import io.mitenix.magritte.io.StashDeserializer;
import io.mitenix.magritte.io.model.Stash;
import io.mitenix.magritte.io.model.Variable;

import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Graph {
	private final Store store;
	private final I18n i18n = new I18n();
	private final Map<String, Concept> concepts = new HashMap<>();
	private final Map<Class<?>, Concept> conceptsByLayer = new HashMap<>();
	private final Map<String, List<Node>> roots = new LinkedHashMap<>();
	private final Map<Class<?>, GraphWrapper> wrappers = new LinkedHashMap<>();

	public Graph() {
		this(new ResourcesStore());
	}

	public Graph(Store store) {
		this.store = store;
	}

	public Graph loadLanguage(String name, Stash... language) {
		for (Stash stash : language)
			for (io.mitenix.magritte.io.model.Concept c : stash.concepts) {
				Concept concept = new Concept(this, c.name, layerClass(c.className), c.variables);
				concepts.put(c.name, concept);
				conceptsByLayer.put(concept.layerClass, concept);
			}
		return this;
	}

	public Graph loadStashes(Stash... stashes) {
		for (Stash stash : stashes) load(stash.path == null ? "Misc" : stashName(stash.path), stash);
		return this;
	}

	public Graph loadStashes(String... paths) {
		for (String path : paths) {
			Stash stash = store.stashFrom(path);
			if (stash != null) load(stashName(path), stash);
		}
		return this;
	}

	public synchronized <T extends GraphWrapper> T as(Class<T> type) {
		GraphWrapper wrapper = wrappers.get(type);
		if (wrapper == null) {
			try {
				wrapper = type.getConstructor(Graph.class).newInstance(this);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			wrappers.put(type, wrapper);
			wrapper.update();
		}
		return type.cast(wrapper);
	}

	public I18n i18n() {
		return i18n;
	}

	public Store store() {
		return store;
	}

	public synchronized List<Node> rootList() {
		List<Node> list = new ArrayList<>();
		roots.values().forEach(list::addAll);
		return list;
	}

	public URL loadResource(String path) {
		URL url = store.resourceFrom(path);
		return url != null ? url : Graph.class.getClassLoader().getResource(path);
	}

	public Concept concept(Class<? extends Layer> layer) {
		return conceptsByLayer.get(layer);
	}

	public <T extends Layer> T createRoot(Class<T> layer, String stash, String name) {
		Node node = newNode(concept(layer), name, null, stash);
		attach(node);
		return node.as(layer);
	}

	Node newNode(Concept concept, String name, Node owner, String stash) {
		Node node = new Node(this, name != null ? name : UUID.randomUUID().toString(), owner, stash);
		add(node, concept);
		return node;
	}

	private void add(Node node, Concept concept) {
		node.add(concept);
		concept.applyDefaults(node.layers.get(node.layers.size() - 1));
	}

	synchronized void attach(Node node) {
		if (node.owner != null) node.owner.layers.forEach(l -> l.addNode$(node));
		else {
			roots.computeIfAbsent(node.stash, k -> new ArrayList<>()).add(node);
			wrappers.values().forEach(w -> w.addNode$(node));
		}
	}

	synchronized void save(Node node) {
		write(node.stash());
	}

	synchronized void remove(Node node) {
		if (node.owner != null) node.owner.layers.forEach(l -> l.removeNode$(node));
		else {
			roots.getOrDefault(node.stash, new ArrayList<>()).remove(node);
			wrappers.values().forEach(w -> w.removeNode$(node));
		}
		write(node.stash());
	}

	private void write(String name) {
		Stash stash = new Stash();
		stash.path = name + ".stash";
		roots.getOrDefault(name, new ArrayList<>()).forEach(n -> stash.nodes.add(stashNode(n)));
		store.writeStash(stash, stash.path);
	}

	private io.mitenix.magritte.io.model.Node stashNode(Node node) {
		io.mitenix.magritte.io.model.Node result = new io.mitenix.magritte.io.model.Node();
		result.name = node.id();
		node.conceptList().forEach(c -> result.layers.add(c.id()));
		for (Layer layer : node.layers) {
			layer.variables$().forEach((name, values) -> {
				List<Object> stored = new ArrayList<>();
				for (Object v : values) if ((v = storable(v)) != null) stored.add(v);
				if (!stored.isEmpty()) result.variables.add(new Variable(name, stored));
			});
			layer.componentList$().forEach(c -> result.nodes.add(stashNode(c)));
		}
		return result;
	}

	private static Object storable(Object value) {
		if (value instanceof String || value instanceof Number || value instanceof Boolean) return value;
		if (value instanceof Enum) return ((Enum<?>) value).name();
		if (value instanceof Instant) return value.toString();
		if (value instanceof Expression && value.getClass().getCanonicalName() != null) return value.getClass().getName();
		return null;
	}

	private synchronized void load(String name, Stash stash) {
		for (io.mitenix.magritte.io.model.Node n : stash.nodes) {
			Node node = build(n, null, name);
			if (node != null) attach(node);
		}
	}

	private Node build(io.mitenix.magritte.io.model.Node stored, Node owner, String stash) {
		Node node = new Node(this, stored.name != null ? stored.name : UUID.randomUUID().toString(), owner, stash);
		for (String id : stored.layers) if (concepts.containsKey(id)) add(node, concepts.get(id));
		if (node.layers.isEmpty()) return null;
		for (Variable v : stored.variables)
			for (Layer layer : node.layers) layer.load$(v.name, new ArrayList<>(v.values));
		for (io.mitenix.magritte.io.model.Node c : stored.nodes) {
			Node child = build(c, node, stash);
			if (child != null) attach(child);
		}
		return node;
	}

	private static String stashName(String path) {
		return path.toLowerCase().endsWith(".stash") ? path.substring(0, path.length() - ".stash".length()) : path;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Layer> layerClass(String name) {
		try {
			return (Class<? extends Layer>) Class.forName(StashDeserializer.className(name));
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
