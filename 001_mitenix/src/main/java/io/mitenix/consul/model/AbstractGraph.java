/*
 * Keeps a typed view over a Graph, indexing its root nodes into a list of Process layers and a
 * single Info layer. update rebuilds the index from graph.rootList, while addNode$ and removeNode$
 * route each node through the Indexer keyed by the node's concept ids and its own id. Create
 * builds new roots in a given stash and fills their variables, and Clear deletes the processes
 * that match a filter. The language definition is a Stash decoded from an embedded Base64 string
 * and handed to graph loading through _language.
 */
package io.mitenix.consul.model;

import io.mitenix.magritte.framework.Concept;
import io.mitenix.magritte.framework.Graph;
import io.mitenix.magritte.framework.GraphWrapper;
import io.mitenix.magritte.framework.Layer;
import io.mitenix.magritte.framework.Node;
import io.mitenix.magritte.framework.utils.I18n;
import io.mitenix.magritte.io.StashDeserializer;
import io.mitenix.magritte.io.model.Stash;

import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class AbstractGraph extends GraphWrapper {
	protected Graph graph;
	private List<Process> processList = new ArrayList<>();
	private Info info;
	/**
	 * Keys are "Process" and "Info", and each Indexer's callbacks write to processList or info.
	 * Field initializers run in order, so processList exists first. The lambdas read the fields
	 * through this at call time, so they update the copy that the second constructor assigns.
	 */
	private Map<String, Indexer> _index = _fillIndex();

	public AbstractGraph(Graph graph) {
		this.graph = graph;
		this.graph.i18n().register("consul");
	}

    /**
     * Copies the wrapper's process list into a new list and shares its Info, so later index
     * changes here do not touch the wrapper's list.
     */
    public AbstractGraph(Graph graph, AbstractGraph wrapper) {
            this.graph = graph;
            this.graph.i18n().register("consul");

        this.processList = new ArrayList<>(wrapper.processList);
        this.info = wrapper.info;
    }

    /**
     * Views the same underlying graph as another wrapper type.
     */
    public <T extends GraphWrapper> T a$(Class<T> t){
        return core$().as(t);
    }

    @Override
	public void update() {
		// Clears every index before walking the roots, so nodes that have left the graph do not
		// linger in processList or info.
		_index.values().forEach(v -> v.clear());
		graph.rootList().forEach(r -> addNode$(r));
	}

	@Override
	protected void addNode$(Node node) {
		// A node is indexed under each of its concepts that has an index key. For example, a node
		// whose concept list contains "Process" is added to processList as a Process layer.
		for (Concept c : node.conceptList()) if (_index.containsKey(c.id())) _index.get(c.id()).add(node);
		if (_index.containsKey(node.id())) _index.get(node.id()).add(node);
	}

	@Override
	protected void removeNode$(Node node) {
		for (Concept c : node.conceptList()) if (_index.containsKey(c.id())) _index.get(c.id()).remove(node);
		if (_index.containsKey(node.id())) _index.get(node.id()).remove(node);
	}

	/**
	 * Looks up the localized message for the key and loads the resource that message names.
	 */
	public URL resourceAsMessage$(String language, String key) {
		return graph.loadResource(graph.i18n().message(language, key));
	}

	/**
	 * Returns the live list, so changes a caller makes alter the index itself.
	 */
	public List<Process> processList() {
		return processList;
	}

	public Info info() {
		return info;
	}

	public Stream<Process> processList(Predicate<Process> filter) {
		return processList.stream().filter(filter);
	}

	/**
	 * Throws IndexOutOfBoundsException when index is negative or not below the list size.
	 */
	public Process process(int index) {
		return processList.get(index);
	}

	public Graph core$() {
		return graph;
	}

	public I18n i18n$() {
		return graph.i18n();
	}

	/**
	 * Creates in stash "Misc" with a null name.
	 */
	public Create create() {
		return new Create("Misc", null);
	}

	public Create create(String stash) {
		return new Create(stash, null);
	}

	public Create create(String stash, String name) {
		return new Create(stash, name);
	}

	public Clear clear() {
		return new Clear();
	}


	public class Create {
		private final String stash;
		private final String name;

		public Create(String stash, String name) {
			this.stash = stash;
			this.name = name;
		}

		public Process process(String identifier, String workspace, int managementPort) {
			// Each variable is set as a one-element list because the layer reads only element 0.
			// The int managementPort is boxed to Integer here.
			Process newElement = graph.createRoot(Process.class, stash, name).a$(Process.class);
			newElement.core$().set(newElement, "identifier", Collections.singletonList(identifier));
			newElement.core$().set(newElement, "workspace", Collections.singletonList(workspace));
			newElement.core$().set(newElement, "managementPort", Collections.singletonList(managementPort));
			return newElement;
		}

		public Info info(String serverId, long diskSize, double memorySize, String ip, Info.Scope scope) {
			Info newElement = graph.createRoot(Info.class, stash, name).a$(Info.class);
			newElement.core$().set(newElement, "serverId", Collections.singletonList(serverId));
			newElement.core$().set(newElement, "diskSize", Collections.singletonList(diskSize));
			newElement.core$().set(newElement, "memorySize", Collections.singletonList(memorySize));
			newElement.core$().set(newElement, "ip", Collections.singletonList(ip));
			newElement.core$().set(newElement, "scope", Collections.singletonList(scope));
			return newElement;
		}
	}

	public class Clear {
		public void process(Predicate<Process> filter) {
			// Deletion runs over a copy, so the stream does not iterate a list that may change
			// while layers are deleted.
			new ArrayList<>(processList()).stream().filter(filter).forEach(Layer::delete$);
		}
	}

	private HashMap<String, Indexer> _fillIndex() {
		HashMap<String, Indexer> map = new HashMap<>();
		map.put("Process", new Indexer(node -> processList.add(node.as(Process.class)), node -> processList.remove(node.as(Process.class)), () -> processList.clear()));
		// Only one Info is held: each add overwrites it, and any remove or clear sets it to null,
		// whatever node is passed.
		map.put("Info", new Indexer(node -> info = node.as(Info.class), node -> info = null, () -> info = null));
		return map;
	}

	/**
	 * Supplies the language for loadLanguage as an array holding one stash.
	 */
	public static Stash[] _language() {
		return new Stash[] { stash() };
	}

	private static Stash stash() {
		final String content = stash0();
		// Base64-decodes the embedded text and deserializes the bytes into a Stash. A malformed
		// string makes decode throw IllegalArgumentException.
		return StashDeserializer.stashFrom(Base64.getDecoder().decode(content));
	}

	private static String stash0() {
		return "gAEAamF2YS51dGlsLkFycmF5TGlz9IgBAWlvLmludGluby5tYWdyaXR0ZS5pby5tb2RlbC5Db25jZXD0AGlvLmludGluby5jb25zdWwubW9kZWwuUHJvY2Vz8wEAhQECaW8uaW50aW5vLm1hZ3JpdHRlLmlvLm1vZGVsLkNvbmNlcHQkQ29udGVu9AACAFByb2Nlc3MkUmVxdWlyZW1lbnTz/v///w8AUHJvY2VzcyRTeW5jRmlsZVRvU2VydmXyAgJQcm9jZXNzJEFydGlmYWP0/v///w8AUHJvY2VzcyRQYXJhbWV0ZfIAAAEAUHJvY2Vz8wEAAQEAAYABAAJDb25jZXD0AQCKAQNpby5pbnRpbm8ubWFncml0dGUuaW8ubW9kZWwuVmFyaWFibOUAY3JlYXRpb25UaW3lAQCCAwC4JEBpby5pbnRpbm8uY29uc3VsLm1vZGVsLm5hdGl2ZXMucHJvY2Vzcy5DcmVhdGlvblRpbWVfMHNob3J0TmFt5QEAggMAs2lvLmludGluby5jb25zdWwubW9kZWwubmF0aXZlcy5wcm9jZXNzLlNob3J0TmFtZV8wZGVwbG95ZeQBAIIFAABzdGF0dfMBAIIDAFJ1bm5pbudkZWJ1Z1BvcvQBAIICAABwaeQBAIICAABwcGnkAQCCAgAAbG9nRmlsZU5hbeUBAIIDALVpby5pbnRpbm8uY29uc3VsLm1vZGVsLm5hdGl2ZXMucHJvY2Vzcy5Mb2dGaWxlTmFtZV8wYXBwRGlyZWN0b3J5TmFt5QEAggMAumlvLmludGluby5jb25zdWwubW9kZWwubmF0aXZlcy5wcm9jZXNzLkFwcERpcmVjdG9yeU5hbWVfMKxpby5pbnRpbm8uY29uc3VsLm1vZGVsLlByb2Nlc3MkUmVxdWlyZW1lbnRzAQABAAAAAFByb2Nlc3MkUmVxdWlyZW1lbnTzAQABAQABgAEAAkNvbmNlcPQBAIMBAwBtaW5NZW1vcvkBAIICAABtYXhNZW1vcvkBAIICAACwaW8uaW50aW5vLmNvbnN1bC5tb2RlbC5Qcm9jZXNzJFN5bmNGaWxlVG9TZXJ2ZXIBAAEAAAAAUHJvY2VzcyRTeW5jRmlsZVRvU2VydmXyAQABAQABgAEAAkNvbmNlcPQBAAGoaW8uaW50aW5vLmNvbnN1bC5tb2RlbC5Qcm9jZXNzJEFydGlmYWN0AQCCAQIA/v///w8CUHJvY2VzcyRBcnRpZmFjdCRBcnRpZmFjdG9y+QAAAABQcm9jZXNzJEFydGlmYWP0AQABAQABgAEAAkNvbmNlcPQBAIMBAwBpZGVudGlmaWXyAQCCAwC9aW8uaW50aW5vLmNvbnN1bC5tb2RlbC5uYXRpdmVzLnByb2Nlc3MuYXJ0aWZhY3QuSWRlbnRpZmllcl8wY2xhc3NwYXRoUHJlZmn4AQCCAwBkZXBlbmRlbmP5tGlvLmludGluby5jb25zdWwubW9kZWwuUHJvY2VzcyRBcnRpZmFjdCRBcnRpZmFjdG9yeQEAAQAAAABQcm9jZXNzJEFydGlmYWN0JEFydGlmYWN0b3L5AQABAQABgAEAAkNvbmNlcPQBAIIBAwBzbmFwc2hv9AEAggMAxwFpby5pbnRpbm8uY29uc3VsLm1vZGVsLm5hdGl2ZXMucHJvY2Vzcy5hcnRpZmFjdC5hcnRpZmFjdG9yeS5TbmFwc2hvdF8wqWlvLmludGluby5jb25zdWwubW9kZWwuUHJvY2VzcyRQYXJhbWV0ZXIBAAEAAAAAUHJvY2VzcyRQYXJhbWV0ZfIBAAEBAAGAAQACQ29uY2Vw9AEAAWlvLmludGluby5jb25zdWwubW9kZWwuSW5m7wEAAQAAAQBJbmbvAQABAQABgAEAAkNvbmNlcPQBAAEBAIMBAgD+////DwBQcm9jZXPzAgBJbmbvUHJvdGXvAQABTW9kZWwuc3Rhc+gBAAGA";
	}

	/**
	 * Bundles the add, remove and clear callbacks for one index key, so addNode$, removeNode$ and
	 * update can treat every key alike.
	 */
	public static class Indexer {
		Add add;
		Remove remove;
		IndexClear clear;

		public Indexer(Add add, Remove remove, IndexClear clear) {
			this.add = add;
			this.remove = remove;
			this.clear = clear;
		}

		void add(Node node) {
			add.add(node);
		}

		void remove(Node node) {
			remove.remove(node);
		}

		void clear() {
			clear.clear();
		}
	}

	/**
	 * Single-method interfaces that let _fillIndex supply lambdas.
	 */
	interface Add {
		void add(Node node);
	}

	interface Remove {
		void remove(Node node);
	}

	interface IndexClear {
		void clear();
	}
}
