/*
 * Wraps a magritte Graph and keeps typed views of its nodes: a list of Process layers and a single
 * Info layer. The views are kept current through Indexers keyed by concept id. update clears every
 * indexer and re-adds all roots, while addNode$ and removeNode$ route a node to each indexer whose
 * key matches one of its concept ids or its own id. The nested Create builds new root nodes with
 * their initial variables set, and Clear deletes the processes that match a predicate.
 */
package io.mitenix.consul.graph;

import io.mitenix.consul.model.Process;
import io.mitenix.magritte.framework.Concept;
import io.mitenix.magritte.framework.Graph;
import io.mitenix.magritte.framework.GraphWrapper;
import io.mitenix.magritte.framework.Layer;
import io.mitenix.magritte.framework.Node;
import io.mitenix.magritte.framework.utils.I18n;

import java.net.URL;
import java.util.ArrayList;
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
	 * The indexer lambdas read the fields when they run, so after the copying constructor replaces
	 * processList, indexing goes to the new list.
	 */
	private Map<String, Indexer> _index = _fillIndex();


	public AbstractGraph(Graph graph) {
		this.graph = graph;
		this.graph.i18n().register("consul");
	}

	/**
	 * Takes its own copy of the process list but shares the same Info object with the wrapper it
	 * copies.
	 */
	public AbstractGraph(Graph graph, AbstractGraph wrapper) {
		this.graph = graph;
		this.graph.i18n().register("consul");
		this.processList = new ArrayList<>(wrapper.processList);
		this.info = wrapper.info;
	}

	public <T extends GraphWrapper> T a$(Class<T> t) {
		return core$().as(t);
	}

	@Override
	public void update() {
		// Clearing first keeps the views exact. Without it, re-adding the roots would add every
		// process to the list a second time.
		_index.values().forEach(v -> v.clear());
		graph.rootList().forEach(r -> addNode$(r));

	}

	@Override
	protected void addNode$(Node node) {
		// A node is added once for each matching concept id and once more if its own id is a key,
		// so the same view can receive it twice.
		for (Concept c: node.conceptList()){
			if (_index.containsKey(c.id()))
				_index.get(c.id()).add(node);
		}
		if (_index.containsKey(node.id()))
			_index.get(node.id()).add(node);
	}

	@Override
	protected void removeNode$(Node node) {
		for (Concept c: node.conceptList()){
			if (_index.containsKey(c.id()))
				_index.get(c.id()).remove(node);
		}
		if (_index.containsKey(node.id()))
			_index.get(node.id()).remove(node);
	}


	public URL resourceAsMessage$(String language, String key) {
		return graph.loadResource(graph.i18n().message(language, key));
	}

	/**
	 * Returns the internal list itself, so changes made by a caller change the index.
	 */
	public List<Process> processList() {
		return this.processList;
	}

	public Info info() {
		return this.info;
	}

	/**
	 * The stream reads the live list lazily and must be consumed before the list changes.
	 */
	public Stream<Process> processList(Predicate<Process> filter) {
		return this.processList.stream().filter(filter);
	}

	public Process process(int index) {
		return this.processList.get(index);
	}

	public Graph core$() {
		return this.graph;
	}

	public I18n i18n$() {
		return this.graph.i18n();
	}


	public Create create() {
		return new Create("Misc",null);
	}

	public Create create(String stash) {
		return new Create(stash,null);
	}

	public Create create(String stash,String name) {
		return new Create(stash,name);
	}

	public Clear clear() {
		return new Clear();
	}

	public class Create {

		private final String stash;
		private final String name;

		public Create(String stash,String name) {
			this.stash = stash;
			this.name = name;
		}

		/**
		 * Each variable is set as a one-element list under its name.
		 */
		public Process process(String identifier, String workspace, int managementPort) {
			Process newElement =  AbstractGraph.this.graph.createRoot(Process.class,stash,name).a$(Process.class);
			newElement.core$().set(newElement,"identifier",Collections.singletonList(identifier));
			newElement.core$().set(newElement,"workspace",Collections.singletonList(workspace));
			newElement.core$().set(newElement,"managementPort",Collections.singletonList(managementPort));
			return newElement;
		}

		/**
		 * Boxed values pass to Info.set$, which unboxes the long and the double.
		 */
		public Info info(String serverId, long diskSize, double memorySize, String ip, Info.Scope scope) {
			Info newElement =  AbstractGraph.this.graph.createRoot(Info.class,stash,name).a$(Info.class);
			newElement.core$().set(newElement,"serverId",Collections.singletonList(serverId));
			newElement.core$().set(newElement,"diskSize",Collections.singletonList(diskSize));
			newElement.core$().set(newElement,"memorySize",Collections.singletonList(memorySize));
			newElement.core$().set(newElement,"ip",Collections.singletonList(ip));
			newElement.core$().set(newElement,"scope",Collections.singletonList(scope));
			return newElement;
		}
	}

	public class Clear {

		public void process(Predicate<Process> filter) {
			// Filters a copy so that deletions during the stream cannot disturb the iteration.
			new ArrayList<>(AbstractGraph.this.processList()).stream().filter(filter).forEach(Layer::delete$);
		}
	}

	private HashMap<String, Indexer> _fillIndex() {
		HashMap<String, Indexer> map = new HashMap<>();
		map.put("Process", new Indexer(node -> processList.add(node.as(Process.class)), node -> processList.remove(node.as(Process.class)), () -> processList.clear()));
		// Info is a single slot. A later Info node replaces the earlier one, and removing any Info
		// node empties the slot.
		map.put("Info", new Indexer(node -> info = node.as(Info.class), node -> info = null, () -> info = null));
		return map;
	}


	/**
	 * Groups the add, remove and clear callbacks of one view; the one-method interfaces below let
	 * each callback be a lambda.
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

		void add(Node node){ add.add(node); }

		void remove(Node node) { remove.remove(node); }

		void clear(){ clear.clear(); }
	}

	interface Add{
		void add(Node node);
	}

	interface Remove{
		void remove(Node node);
	}

	interface IndexClear{
		void clear();
	}
}
