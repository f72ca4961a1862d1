/*
 * Models a managed process as a layer over a Magritte graph node. It holds scalar attributes such
 * as identifier, ports, pids, status and run file, plus owned child nodes for memory requirements,
 * file syncs to servers, a build artifact with its repositories, and name/value parameters.
 * Attribute data comes in two ways: load$ converts raw values through the framework loaders, while
 * set$ casts values that are already typed. Both match names case-insensitively and read element 0
 * for single-valued attributes. addNode$ and removeNode$ track child nodes, componentList$ and
 * variables$ report them back, and the Create and Clear inner classes add or delete children
 * through the graph.
 */
package io.mitenix.consul.model;

import io.mitenix.consul.box.process.ProcessHandler;
import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;
import io.mitenix.magritte.framework.Node;
import io.mitenix.magritte.framework.loaders.BooleanLoader;
import io.mitenix.magritte.framework.loaders.FunctionLoader;
import io.mitenix.magritte.framework.loaders.InstantLoader;
import io.mitenix.magritte.framework.loaders.IntegerLoader;
import io.mitenix.magritte.framework.loaders.ObjectLoader;
import io.mitenix.magritte.framework.loaders.StringLoader;
import io.mitenix.magritte.framework.loaders.WordLoader;
import io.mitenix.magritte.framework.tags.Terminal;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Terminal layer for a process node; the nested static classes below follow the same pattern of
 * typed fields filled by load$ or set$ and exposed through fluent getters and setters.
 */
public class Process extends Layer implements Terminal {
	/**
	 * Kept fully qualified, like its getter and setter, so the type is unambiguous next to the
	 * framework imports; filled by InstantLoader in load$ or by a direct cast in set$.
	 */
	protected java.time.Instant creationTime;
	protected String identifier;
	/**
	 * Stored as an Expression rather than a String, so shortName() calls value() on each read;
	 * until load$ or set$ assigns it, that getter throws NullPointerException.
	 */
	protected Expression<String> shortName;
	protected String workspace;
	protected boolean deployed;
	protected Status status;
	/**
	 * Loaded through ObjectLoader but left out of variables$, so it never appears among the
	 * attributes this layer reports.
	 */
	protected ProcessHandler processHandler;
	protected int managementPort;
	protected int debugPort;
	protected int pid;
	protected int ppid;
	protected Expression<String> logFileName;
	protected Expression<String> appDirectoryName;
	protected String runFile;

	/**
	 * Closed set of states; load$ resolves the incoming word against these constant names through
	 * WordLoader, so a name outside the three cannot be mapped to a constant.
	 */
	public enum Status {
		Running, Stopped, Debug
	}

	/**
	 * Starts empty so jvmParameters() never returns null before load$ or set$ replaces the whole
	 * list.
	 */
	protected List<String> jvmParameters = new ArrayList<>();
	protected Requirements requirements;
	protected List<SyncFileToServer> syncFileToServerList = new ArrayList<>();
	protected Artifact artifact;
	/**
	 * Child-node lists start empty and only change in addNode$ and removeNode$.
	 */
	protected List<Parameter> parameterList = new ArrayList<>();

	public Process(Node node) {
		super(node);
	}

	public java.time.Instant creationTime() {
		return this.creationTime;
	}

	public String identifier() {
		return this.identifier;
	}

	/**
	 * Calls value() on the stored Expression, so the name is produced at read time rather than
	 * stored as plain text.
	 */
	public String shortName() {
		return this.shortName.value();
	}

	public String workspace() {
		return this.workspace;
	}

	public boolean deployed() {
		return this.deployed;
	}

	public Status status() {
		return this.status;
	}

	public ProcessHandler processHandler() {
		return this.processHandler;
	}

	public int managementPort() {
		return this.managementPort;
	}

	public int debugPort() {
		return this.debugPort;
	}

	public int pid() {
		return this.pid;
	}

	public int ppid() {
		return this.ppid;
	}

	public String logFileName() {
		return this.logFileName.value();
	}

	public String appDirectoryName() {
		return this.appDirectoryName.value();
	}

	public String runFile() {
		return this.runFile;
	}

	/**
	 * Returns the field's own list, not an unmodifiable view like syncFileToServerList(), and
	 * variables$ hands out this same list object.
	 */
	public List<String> jvmParameters() {
		return this.jvmParameters;
	}

	public String jvmParameters(int index) {
		return this.jvmParameters.get(index);
	}

	/**
	 * Builds a new list of matches; an always-false predicate yields an empty list, not null.
	 */
	public List<String> jvmParameters(Predicate<String> predicate) {
		return jvmParameters().stream().filter(predicate).collect(Collectors.toList());
	}

	public Process creationTime(java.time.Instant value) {
		this.creationTime = value;
		return this;
	}

	public Process identifier(String value) {
		this.identifier = value;
		return this;
	}

	/**
	 * Passes the expression through FunctionLoader with this layer as context before storing it,
	 * the same treatment set$ gives to shortName.
	 */
	public Process shortName(Expression<String> value) {
		this.shortName = FunctionLoader.load(value, this, Expression.class);
		return this;
	}

	public Process workspace(String value) {
		this.workspace = value;
		return this;
	}

	public Process deployed(boolean value) {
		this.deployed = value;
		return this;
	}

	public Process status(Status value) {
		this.status = value;
		return this;
	}

	public Process processHandler(ProcessHandler value) {
		this.processHandler = value;
		return this;
	}

	public Process managementPort(int value) {
		this.managementPort = value;
		return this;
	}

	public Process debugPort(int value) {
		this.debugPort = value;
		return this;
	}

	public Process pid(int value) {
		this.pid = value;
		return this;
	}

	public Process ppid(int value) {
		this.ppid = value;
		return this;
	}

	public Process logFileName(Expression<String> value) {
		this.logFileName = FunctionLoader.load(value, this, Expression.class);
		return this;
	}

	public Process appDirectoryName(Expression<String> value) {
		this.appDirectoryName = FunctionLoader.load(value, this, Expression.class);
		return this;
	}

	public Process runFile(String value) {
		this.runFile = value;
		return this;
	}

	public Requirements requirements() {
		return this.requirements;
	}

	/**
	 * Read-only view over the live list, so it reflects later addNode$ and removeNode$ calls but
	 * cannot be modified by callers.
	 */
	public List<SyncFileToServer> syncFileToServerList() {
		return Collections.unmodifiableList(syncFileToServerList);
	}

	public SyncFileToServer syncFileToServer(int index) {
		return this.syncFileToServerList.get(index);
	}

	public List<SyncFileToServer> syncFileToServerList(Predicate<SyncFileToServer> predicate) {
		return syncFileToServerList().stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * First match in list order, or null when nothing matches or the list is empty.
	 */
	public SyncFileToServer syncFileToServer(Predicate<SyncFileToServer> predicate) {
		return syncFileToServerList().stream().filter(predicate).findFirst().orElse(null);
	}

	public Artifact artifact() {
		return this.artifact;
	}

	public List<Parameter> parameterList() {
		return Collections.unmodifiableList(parameterList);
	}

	public Parameter parameter(int index) {
		return this.parameterList.get(index);
	}

	public List<Parameter> parameterList(Predicate<Parameter> predicate) {
		return parameterList().stream().filter(predicate).collect(Collectors.toList());
	}

	public Parameter parameter(Predicate<Parameter> predicate) {
		return parameterList().stream().filter(predicate).findFirst().orElse(null);
	}

	@Override
	protected List<Node> componentList$() {
		// LinkedHashSet drops nodes already reported by the superclass and keeps insertion order:
		// inherited components first, then requirements, sync files, artifact, parameters. With
		// one requirements node, two sync files and no artifact, the result is the inherited nodes
		// followed by three more.
		Set<Node> components = new LinkedHashSet<>(super.componentList$());
		if (requirements != null) components.add(requirements.core$());
		// Iterates a copy, so the loop never walks the list that addNode$ and removeNode$ modify.
		new ArrayList<>(syncFileToServerList).forEach(c -> components.add(c.core$()));
		if (artifact != null) components.add(artifact.core$());
		new ArrayList<>(parameterList).forEach(c -> components.add(c.core$()));
		// Copies the set into a fresh list so the caller gets an ordered list, not the working
		// set.
		return new ArrayList<>(components);
	}

	@Override
	protected Map<String, List<?>> variables$() {
		// LinkedHashMap keeps attributes in declaration order. Every attribute except
		// processHandler is listed, each single value wrapped in a mutable one-element list, and
		// Expression fields are put in as Expression objects, not as their values.
		Map<String, List<?>> map = new LinkedHashMap<>();
		map.put("creationTime", new ArrayList<>(Collections.singletonList(this.creationTime)));
		map.put("identifier", new ArrayList<>(Collections.singletonList(this.identifier)));
		map.put("shortName", new ArrayList<>(Collections.singletonList(this.shortName)));
		map.put("workspace", new ArrayList<>(Collections.singletonList(this.workspace)));
		map.put("deployed", new ArrayList<>(Collections.singletonList(this.deployed)));
		map.put("status", new ArrayList<>(Collections.singletonList(this.status)));
		map.put("managementPort", new ArrayList<>(Collections.singletonList(this.managementPort)));
		map.put("debugPort", new ArrayList<>(Collections.singletonList(this.debugPort)));
		map.put("pid", new ArrayList<>(Collections.singletonList(this.pid)));
		map.put("ppid", new ArrayList<>(Collections.singletonList(this.ppid)));
		map.put("logFileName", new ArrayList<>(Collections.singletonList(this.logFileName)));
		map.put("appDirectoryName", new ArrayList<>(Collections.singletonList(this.appDirectoryName)));
		map.put("runFile", new ArrayList<>(Collections.singletonList(this.runFile)));
		// Multi-valued attribute: the field's list goes in directly rather than wrapped, so the
		// map entry and the field share one list.
		map.put("jvmParameters", this.jvmParameters);
		return map;
	}

	@Override
	protected void addNode$(Node node) {
		// Superclass bookkeeping runs first; the checks below only mirror the node into typed
		// fields.
		super.addNode$(node);
		// Single slot: a second Requirements node replaces the first in this field, whereas sync
		// files and parameters accumulate in lists.
		if (node.is("Process$Requirements")) this.requirements = node.as(Requirements.class);
		// Appends without checking for duplicates, so adding the same node twice lists it twice.
		if (node.is("Process$SyncFileToServer")) this.syncFileToServerList.add(node.as(SyncFileToServer.class));
		if (node.is("Process$Artifact")) this.artifact = node.as(Artifact.class);
		if (node.is("Process$Parameter")) this.parameterList.add(node.as(Parameter.class));
	}

	@Override
	protected void removeNode$(Node node) {
		super.removeNode$(node);
		// Clears the slot whenever any Requirements node is removed, without comparing it to the
		// stored one.
		if (node.is("Process$Requirements")) this.requirements = null;
		// List.remove drops only the first equal element, so a node listed twice leaves one entry
		// behind.
		if (node.is("Process$SyncFileToServer")) this.syncFileToServerList.remove(node.as(SyncFileToServer.class));
		if (node.is("Process$Artifact")) this.artifact = null;
		if (node.is("Process$Parameter")) this.parameterList.remove(node.as(Parameter.class));
	}

	@Override
	protected void load$(String name, List<?> values) {
		// Superclass handling runs before the typed assignment below.
		super.load$(name, values);
		// Names compare case-insensitively, so "CREATIONTIME" also lands here. Each single-valued
		// branch converts the whole list through a loader with this layer as context, then takes
		// element 0; an empty list makes get(0) throw. Integer branches unbox, so a null element
		// throws NullPointerException. jvmParameters keeps the loader's entire list.
		if (name.equalsIgnoreCase("creationTime")) this.creationTime = InstantLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("identifier")) this.identifier = StringLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("shortName")) this.shortName = (Expression<String>) FunctionLoader.load(values, this, Expression.class).get(0);
		else if (name.equalsIgnoreCase("workspace")) this.workspace = StringLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("deployed")) this.deployed = BooleanLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("status")) this.status = WordLoader.load(values, Process.Status.class, this).get(0);
		else if (name.equalsIgnoreCase("processHandler")) this.processHandler = ObjectLoader.load(values, ProcessHandler.class, this).get(0);
		else if (name.equalsIgnoreCase("managementPort")) this.managementPort = (int) IntegerLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("debugPort")) this.debugPort = (int) IntegerLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("pid")) this.pid = (int) IntegerLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("ppid")) this.ppid = (int) IntegerLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("logFileName")) this.logFileName = (Expression<String>) FunctionLoader.load(values, this, Expression.class).get(0);
		else if (name.equalsIgnoreCase("appDirectoryName")) this.appDirectoryName = (Expression<String>) FunctionLoader.load(values, this, Expression.class).get(0);
		else if (name.equalsIgnoreCase("runFile")) this.runFile = StringLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("jvmParameters")) this.jvmParameters = StringLoader.load(values, this);
	}

	@Override
	protected void set$(String name, List<?> values) {
		super.set$(name, values);
		// Unlike load$, values are assumed already typed and are cast directly: a mismatched type
		// throws ClassCastException, and the int branches unbox, so a null fails. Expression
		// attributes are still wrapped through FunctionLoader. jvmParameters copies the incoming
		// list, so later changes to the caller's list do not reach this field.
		if (name.equalsIgnoreCase("creationTime")) this.creationTime = (java.time.Instant) values.get(0);
		else if (name.equalsIgnoreCase("identifier")) this.identifier = (String) values.get(0);
		else if (name.equalsIgnoreCase("shortName")) this.shortName = FunctionLoader.load(values.get(0), this, Expression.class);
		else if (name.equalsIgnoreCase("workspace")) this.workspace = (String) values.get(0);
		else if (name.equalsIgnoreCase("deployed")) this.deployed = (Boolean) values.get(0);
		else if (name.equalsIgnoreCase("status")) this.status = (Status) values.get(0);
		else if (name.equalsIgnoreCase("processHandler")) this.processHandler = (ProcessHandler) values.get(0);
		else if (name.equalsIgnoreCase("managementPort")) this.managementPort = (int) values.get(0);
		else if (name.equalsIgnoreCase("debugPort")) this.debugPort = (int) values.get(0);
		else if (name.equalsIgnoreCase("pid")) this.pid = (int) values.get(0);
		else if (name.equalsIgnoreCase("ppid")) this.ppid = (int) values.get(0);
		else if (name.equalsIgnoreCase("logFileName")) this.logFileName = FunctionLoader.load(values.get(0), this, Expression.class);
		else if (name.equalsIgnoreCase("appDirectoryName")) this.appDirectoryName = FunctionLoader.load(values.get(0), this, Expression.class);
		else if (name.equalsIgnoreCase("runFile")) this.runFile = (String) values.get(0);
		else if (name.equalsIgnoreCase("jvmParameters")) this.jvmParameters = new ArrayList<>((List<String>) values);
	}

	/**
	 * Passes a null name down to createNode for each child made through the returned builder.
	 */
	public Create create() {
		return new Create(null);
	}

	public Create create(String name) {
		return new Create(name);
	}

	/**
	 * Non-static inner class, so each builder is tied to the Process that made it and creates
	 * children under that node's core.
	 */
	public class Create {
		protected final String name;

		public Create(String name) {
			this.name = name;
		}

		public Requirements requirements() {
			// Asks the graph for the Requirements concept, creates a node with the builder's name
			// under this process's core, and returns its typed view; memory values are left for
			// the caller to set.
			Requirements newElement = core$().graph().concept(Requirements.class).createNode(name, core$()).as(Requirements.class);
			return newElement;
		}

		/**
		 * Sets directory as a one-element list and passes targetServers whole, since that
		 * attribute is list-valued.
		 */
		public SyncFileToServer syncFileToServer(String directory, List<String> targetServers) {
			SyncFileToServer newElement = core$().graph().concept(SyncFileToServer.class).createNode(name, core$()).as(SyncFileToServer.class);
			newElement.core$().set(newElement, "directory", Collections.singletonList(directory));
			// The caller's list is handed over as is; SyncFileToServer.set$ copies what it
			// receives into a new ArrayList.
			newElement.core$().set(newElement, "targetServers", targetServers);
			return newElement;
		}

		public Artifact artifact(String groupId, String artifactId, String version) {
			Artifact newElement = core$().graph().concept(Artifact.class).createNode(name, core$()).as(Artifact.class);
			newElement.core$().set(newElement, "groupId", Collections.singletonList(groupId));
			newElement.core$().set(newElement, "artifactId", Collections.singletonList(artifactId));
			newElement.core$().set(newElement, "version", Collections.singletonList(version));
			return newElement;
		}

		public Parameter parameter(String name, String value) {
			// The parameter name shadows the builder's field here: this.name is the node name
			// given to create(name), while name and value become the Parameter's attributes.
			Parameter newElement = core$().graph().concept(Parameter.class).createNode(this.name, core$()).as(Parameter.class);
			newElement.core$().set(newElement, "name", Collections.singletonList(name));
			newElement.core$().set(newElement, "value", Collections.singletonList(value));
			return newElement;
		}
	}

	/**
	 * Each call returns a fresh helper bound to this process; it holds no state of its own.
	 */
	public Clear clear() {
		return new Clear();
	}

	public class Clear {
		public void syncFileToServer(Predicate<SyncFileToServer> filter) {
			// Snapshots the list, filters it, and calls delete$ on each match; working from a copy
			// keeps the stream off the live list that removal changes. A filter matching nothing
			// deletes nothing.
			new ArrayList<>(syncFileToServerList()).stream().filter(filter).forEach(Layer::delete$);
		}

		public void parameter(Predicate<Parameter> filter) {
			new ArrayList<>(parameterList()).stream().filter(filter).forEach(Layer::delete$);
		}
	}

	/**
	 * Child layer holding a memory range as two ints, both defaulting to 0 until loaded or set.
	 */
	public static class Requirements extends Layer implements Terminal {
		protected int minMemory;
		protected int maxMemory;

		public Requirements(Node node) {
			super(node);
		}

		public int minMemory() {
			return this.minMemory;
		}

		public int maxMemory() {
			return this.maxMemory;
		}

		public Requirements minMemory(int value) {
			this.minMemory = value;
			return this;
		}

		public Requirements maxMemory(int value) {
			this.maxMemory = value;
			return this;
		}

		@Override
		protected Map<String, List<?>> variables$() {
			Map<String, List<?>> map = new LinkedHashMap<>();
			map.put("minMemory", new ArrayList<>(Collections.singletonList(this.minMemory)));
			map.put("maxMemory", new ArrayList<>(Collections.singletonList(this.maxMemory)));
			return map;
		}

		@Override
		protected void load$(String name, List<?> values) {
			super.load$(name, values);
			// Same scheme as Process.load$: case-insensitive name match, loader conversion, then
			// element 0 unboxed to int.
			if (name.equalsIgnoreCase("minMemory")) this.minMemory = (int) IntegerLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("maxMemory")) this.maxMemory = (int) IntegerLoader.load(values, this).get(0);
		}

		@Override
		protected void set$(String name, List<?> values) {
			super.set$(name, values);
			// Direct cast and unboxing; a value that is not an Integer throws ClassCastException.
			if (name.equalsIgnoreCase("minMemory")) this.minMemory = (int) values.get(0);
			else if (name.equalsIgnoreCase("maxMemory")) this.maxMemory = (int) values.get(0);
		}

		/**
		 * Views the owning graph as ConsulGraph, the same lookup every layer in this file offers.
		 */
		public ConsulGraph graph() {
			return core$().graph().as(ConsulGraph.class);
		}
	}

	/**
	 * Child layer naming a directory and the servers it targets; targetServers is the only
	 * multi-valued attribute here.
	 */
	public static class SyncFileToServer extends Layer implements Terminal {
		protected String directory;
		protected List<String> targetServers = new ArrayList<>();

		public SyncFileToServer(Node node) {
			super(node);
		}

		public String directory() {
			return this.directory;
		}

		public List<String> targetServers() {
			// Returns the live field list, which variables$ also exposes directly.
			return this.targetServers;
		}

		public String targetServers(int index) {
			return this.targetServers.get(index);
		}

		public List<String> targetServers(Predicate<String> predicate) {
			return targetServers().stream().filter(predicate).collect(Collectors.toList());
		}

		public SyncFileToServer directory(String value) {
			this.directory = value;
			return this;
		}

		@Override
		protected Map<String, List<?>> variables$() {
			Map<String, List<?>> map = new LinkedHashMap<>();
			map.put("directory", new ArrayList<>(Collections.singletonList(this.directory)));
			// Shared, not wrapped: the map entry is the same list object as the field.
			map.put("targetServers", this.targetServers);
			return map;
		}

		@Override
		protected void load$(String name, List<?> values) {
			super.load$(name, values);
			// targetServers takes the loader's whole list, while directory takes only element 0.
			if (name.equalsIgnoreCase("directory")) this.directory = StringLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("targetServers")) this.targetServers = StringLoader.load(values, this);
		}

		@Override
		protected void set$(String name, List<?> values) {
			super.set$(name, values);
			// Copies the incoming list so the field owns its own ArrayList.
			if (name.equalsIgnoreCase("directory")) this.directory = (String) values.get(0);
			else if (name.equalsIgnoreCase("targetServers")) this.targetServers = new ArrayList<>((List<String>) values);
		}

		public ConsulGraph graph() {
			return core$().graph().as(ConsulGraph.class);
		}
	}

	/**
	 * Child layer describing a build artifact by coordinates, with its own list of repository
	 * children managed the same way Process manages its children.
	 */
	public static class Artifact extends Layer implements Terminal {
		protected String groupId;
		protected String artifactId;
		protected String version;
		/**
		 * Expression-valued like Process.shortName; identifier() evaluates it on each call and
		 * throws NullPointerException if it was never assigned.
		 */
		protected Expression<String> identifier;
		protected String classpathPrefix;
		protected String mainClass;
		protected List<Artifact.Artifactory> artifactoryList = new ArrayList<>();

		public Artifact(Node node) {
			super(node);
		}

		public String groupId() {
			return this.groupId;
		}

		public String artifactId() {
			return this.artifactId;
		}

		public String version() {
			return this.version;
		}

		public String identifier() {
			return this.identifier.value();
		}

		public String classpathPrefix() {
			return this.classpathPrefix;
		}

		public String mainClass() {
			return this.mainClass;
		}

		public Artifact groupId(String value) {
			this.groupId = value;
			return this;
		}

		public Artifact artifactId(String value) {
			this.artifactId = value;
			return this;
		}

		public Artifact version(String value) {
			this.version = value;
			return this;
		}

		public Artifact identifier(Expression<String> value) {
			this.identifier = FunctionLoader.load(value, this, Expression.class);
			return this;
		}

		public Artifact classpathPrefix(String value) {
			this.classpathPrefix = value;
			return this;
		}

		public Artifact mainClass(String value) {
			this.mainClass = value;
			return this;
		}

		/**
		 * Read-only view over the live list kept by addNode$ and removeNode$.
		 */
		public List<Artifact.Artifactory> artifactoryList() {
			return Collections.unmodifiableList(artifactoryList);
		}

		public Artifact.Artifactory artifactory(int index) {
			return this.artifactoryList.get(index);
		}

		public List<Artifact.Artifactory> artifactoryList(Predicate<Artifact.Artifactory> predicate) {
			return artifactoryList().stream().filter(predicate).collect(Collectors.toList());
		}

		public Artifact.Artifactory artifactory(Predicate<Artifact.Artifactory> predicate) {
			return artifactoryList().stream().filter(predicate).findFirst().orElse(null);
		}

		@Override
		protected List<Node> componentList$() {
			// Inherited components first, then each artifactory node, with duplicates dropped by
			// the set.
			Set<Node> components = new LinkedHashSet<>(super.componentList$());
			new ArrayList<>(artifactoryList).forEach(c -> components.add(c.core$()));
			return new ArrayList<>(components);
		}

		@Override
		protected Map<String, List<?>> variables$() {
			Map<String, List<?>> map = new LinkedHashMap<>();
			map.put("groupId", new ArrayList<>(Collections.singletonList(this.groupId)));
			map.put("artifactId", new ArrayList<>(Collections.singletonList(this.artifactId)));
			map.put("version", new ArrayList<>(Collections.singletonList(this.version)));
			map.put("identifier", new ArrayList<>(Collections.singletonList(this.identifier)));
			map.put("classpathPrefix", new ArrayList<>(Collections.singletonList(this.classpathPrefix)));
			map.put("mainClass", new ArrayList<>(Collections.singletonList(this.mainClass)));
			return map;
		}

		@Override
		protected void addNode$(Node node) {
			super.addNode$(node);
			// Only nodes of type Process$Artifact$Artifactory are tracked here; other child types
			// go only to the superclass.
			if (node.is("Process$Artifact$Artifactory")) this.artifactoryList.add(node.as(Artifact.Artifactory.class));
		}

		@Override
		protected void removeNode$(Node node) {
			super.removeNode$(node);
			// Removes the first equal entry only.
			if (node.is("Process$Artifact$Artifactory")) this.artifactoryList.remove(node.as(Artifact.Artifactory.class));
		}

		@Override
		protected void load$(String name, List<?> values) {
			super.load$(name, values);
			// Single-valued throughout: each branch keeps element 0 of the converted list.
			if (name.equalsIgnoreCase("groupId")) this.groupId = StringLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("artifactId")) this.artifactId = StringLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("version")) this.version = StringLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("identifier")) this.identifier = (Expression<String>) FunctionLoader.load(values, this, Expression.class).get(0);
			else if (name.equalsIgnoreCase("classpathPrefix")) this.classpathPrefix = StringLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("mainClass")) this.mainClass = StringLoader.load(values, this).get(0);
		}

		@Override
		protected void set$(String name, List<?> values) {
			super.set$(name, values);
			// Casts directly; identifier is wrapped through FunctionLoader as in load$.
			if (name.equalsIgnoreCase("groupId")) this.groupId = (String) values.get(0);
			else if (name.equalsIgnoreCase("artifactId")) this.artifactId = (String) values.get(0);
			else if (name.equalsIgnoreCase("version")) this.version = (String) values.get(0);
			else if (name.equalsIgnoreCase("identifier")) this.identifier = FunctionLoader.load(values.get(0), this, Expression.class);
			else if (name.equalsIgnoreCase("classpathPrefix")) this.classpathPrefix = (String) values.get(0);
			else if (name.equalsIgnoreCase("mainClass")) this.mainClass = (String) values.get(0);
		}

		/**
		 * Builder for artifactory children, named null unless create(name) is used.
		 */
		public Create create() {
			return new Create(null);
		}

		public Create create(String name) {
			return new Create(name);
		}

		public class Create {
			protected final String name;

			public Create(String name) {
				this.name = name;
			}

			/**
			 * snapshot is not set here: the language's default computes it from the url.
			 */
			public Artifact.Artifactory artifactory(String url, String mavenId, String user, String password) {
				// Creates the node under this artifact's core using the builder's name, then fills
				// the four given attributes.
				Artifact.Artifactory newElement = core$().graph().concept(Artifact.Artifactory.class).createNode(name, core$()).as(Artifact.Artifactory.class);
				// Each attribute goes in as a one-element list.
				newElement.core$().set(newElement, "url", Collections.singletonList(url));
				newElement.core$().set(newElement, "mavenId", Collections.singletonList(mavenId));
				newElement.core$().set(newElement, "user", Collections.singletonList(user));
				newElement.core$().set(newElement, "password", Collections.singletonList(password));
				return newElement;
			}
		}

		public Clear clear() {
			return new Clear();
		}

		public class Clear {
			public void artifactory(Predicate<Artifact.Artifactory> filter) {
				// Copies before deleting so removals do not disturb the stream's source.
				new ArrayList<>(artifactoryList()).stream().filter(filter).forEach(Layer::delete$);
			}
		}

		/**
		 * Repository entry of an artifact: location, id, credentials and a snapshot flag held as a
		 * Boolean expression.
		 */
		public static class Artifactory extends Layer implements Terminal {
			protected String url;
			protected String mavenId;
			protected String user;
			protected String password;
			/**
			 * Stored as Expression<Boolean>, so snapshot() yields a boxed Boolean produced at read
			 * time.
			 */
			protected Expression<Boolean> snapshot;

			public Artifactory(Node node) {
				super(node);
			}

			public String url() {
				return this.url;
			}

			public String mavenId() {
				return this.mavenId;
			}

			public String user() {
				return this.user;
			}

			public String password() {
				return this.password;
			}

			/**
			 * Returns whatever value() gives; a caller unboxing it to boolean fails if that is
			 * null.
			 */
			public Boolean snapshot() {
				return this.snapshot.value();
			}

			public Artifact.Artifactory url(String value) {
				this.url = value;
				return this;
			}

			public Artifact.Artifactory mavenId(String value) {
				this.mavenId = value;
				return this;
			}

			public Artifact.Artifactory user(String value) {
				this.user = value;
				return this;
			}

			public Artifact.Artifactory password(String value) {
				this.password = value;
				return this;
			}

			public Artifact.Artifactory snapshot(Expression<Boolean> value) {
				// Wrapped through FunctionLoader with this layer as context, as load$ and set$
				// also do.
				this.snapshot = FunctionLoader.load(value, this, Expression.class);
				return this;
			}

			@Override
			protected Map<String, List<?>> variables$() {
				// Lists snapshot as the Expression object, not its current Boolean value.
				Map<String, List<?>> map = new LinkedHashMap<>();
				map.put("url", new ArrayList<>(Collections.singletonList(this.url)));
				map.put("mavenId", new ArrayList<>(Collections.singletonList(this.mavenId)));
				map.put("user", new ArrayList<>(Collections.singletonList(this.user)));
				map.put("password", new ArrayList<>(Collections.singletonList(this.password)));
				map.put("snapshot", new ArrayList<>(Collections.singletonList(this.snapshot)));
				return map;
			}

			@Override
			protected void load$(String name, List<?> values) {
				super.load$(name, values);
				// Same single-valued pattern: loader conversion, then element 0.
				if (name.equalsIgnoreCase("url")) this.url = StringLoader.load(values, this).get(0);
				else if (name.equalsIgnoreCase("mavenId")) this.mavenId = StringLoader.load(values, this).get(0);
				else if (name.equalsIgnoreCase("user")) this.user = StringLoader.load(values, this).get(0);
				else if (name.equalsIgnoreCase("password")) this.password = StringLoader.load(values, this).get(0);
				else if (name.equalsIgnoreCase("snapshot")) this.snapshot = (Expression<Boolean>) FunctionLoader.load(values, this, Expression.class).get(0);
			}

			@Override
			protected void set$(String name, List<?> values) {
				super.set$(name, values);
				// Direct casts for the strings; snapshot is still wrapped through FunctionLoader.
				if (name.equalsIgnoreCase("url")) this.url = (String) values.get(0);
				else if (name.equalsIgnoreCase("mavenId")) this.mavenId = (String) values.get(0);
				else if (name.equalsIgnoreCase("user")) this.user = (String) values.get(0);
				else if (name.equalsIgnoreCase("password")) this.password = (String) values.get(0);
				else if (name.equalsIgnoreCase("snapshot")) this.snapshot = FunctionLoader.load(values.get(0), this, Expression.class);
			}

			/**
			 * Returns the owning graph viewed as ConsulGraph.
			 */
			public ConsulGraph graph() {
				return core$().graph().as(ConsulGraph.class);
			}
		}

		public ConsulGraph graph() {
			return core$().graph().as(ConsulGraph.class);
		}
	}

	/**
	 * Child layer holding one name/value string pair; Process.Create.parameter fills both at
	 * creation.
	 */
	public static class Parameter extends Layer implements Terminal {
		protected String name;
		protected String value;

		public Parameter(Node node) {
			super(node);
		}

		public String name() {
			return this.name;
		}

		public String value() {
			return this.value;
		}

		public Parameter name(String value) {
			this.name = value;
			return this;
		}

		public Parameter value(String value) {
			this.value = value;
			return this;
		}

		@Override
		protected Map<String, List<?>> variables$() {
			Map<String, List<?>> map = new LinkedHashMap<>();
			map.put("name", new ArrayList<>(Collections.singletonList(this.name)));
			map.put("value", new ArrayList<>(Collections.singletonList(this.value)));
			return map;
		}

		@Override
		protected void load$(String name, List<?> values) {
			super.load$(name, values);
			// The method's own name argument picks the attribute, while this.name is the stored
			// field.
			if (name.equalsIgnoreCase("name")) this.name = StringLoader.load(values, this).get(0);
			else if (name.equalsIgnoreCase("value")) this.value = StringLoader.load(values, this).get(0);
		}

		@Override
		protected void set$(String name, List<?> values) {
			super.set$(name, values);
			// Casts element 0 to String; a non-String value throws ClassCastException.
			if (name.equalsIgnoreCase("name")) this.name = (String) values.get(0);
			else if (name.equalsIgnoreCase("value")) this.value = (String) values.get(0);
		}

		public ConsulGraph graph() {
			return core$().graph().as(ConsulGraph.class);
		}
	}

	/**
	 * Gives callers the process's graph typed as ConsulGraph, matching the graph() methods of the
	 * nested layers.
	 */
	public ConsulGraph graph() {
		return core$().graph().as(ConsulGraph.class);
	}
}
