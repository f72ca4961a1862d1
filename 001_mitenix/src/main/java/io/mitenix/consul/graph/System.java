/*
 * Describes one system entry in the graph: a project name, an identifier held as an expression
 * that is evaluated on each read, deployment flag, process handler, management port and pid, plus
 * an optional single Artifact child and a list of Parameter children. The hooks load$ and set$
 * fill fields from value lists, variables$ exports them, and addNode$ and removeNode$ track the
 * Artifact and Parameter children as they are attached or detached. Create adds a child Artifact
 * or Parameter under this node and sets its values through the node core. Clear deletes the
 * Parameters that match a filter.
 */
package io.mitenix.consul.graph;

import io.mitenix.consul.service.ProcessHandler;
import io.mitenix.tara.magritte.Expression;
import io.mitenix.tara.magritte.Layer;
import io.mitenix.tara.magritte.Node;
import io.mitenix.tara.magritte.loaders.BooleanLoader;
import io.mitenix.tara.magritte.loaders.FunctionLoader;
import io.mitenix.tara.magritte.loaders.IntegerLoader;
import io.mitenix.tara.magritte.loaders.ObjectLoader;
import io.mitenix.tara.magritte.loaders.StringLoader;
import io.mitenix.tara.magritte.tags.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class System extends Layer implements Terminal {
	protected String project;
	/**
	 * identifier() calls value() on this expression each time; until it is set the field is null
	 * and identifier() throws NullPointerException.
	 */
	protected Expression<String> identifier;
	protected boolean deployed;
	protected ProcessHandler processHandler;
	protected int managementPort;
	protected int pid;
	/**
	 * Single child Artifact: a later Artifact child replaces it, and removing any Artifact child
	 * sets it back to null.
	 */
	protected Artifact artifact;
	protected List<Parameter> parameterList = new ArrayList<Parameter>();

	public System(Node node) {
		super(node);
	}

	public String project() {
		return this.project;
	}

	public String identifier() {
		return ((String)identifier.value());
	}

	public boolean deployed() {
		return this.deployed;
	}

	public ProcessHandler processHandler() {
		return this.processHandler;
	}

	public int managementPort() {
		return this.managementPort;
	}

	public int pid() {
		return this.pid;
	}

	public System project(String value) {
		this.project = value;
		return this;
	}

	/**
	 * Stores the argument only after passing it through FunctionLoader bound to this layer, not as
	 * given.
	 */
	public System identifier(Expression<String> value) {
		this.identifier = (Expression)FunctionLoader.load(value, this, Expression.class);
		return this;
	}

	public System deployed(boolean value) {
		this.deployed = value;
		return this;
	}

	public System processHandler(ProcessHandler value) {
		this.processHandler = value;
		return this;
	}

	public System managementPort(int value) {
		this.managementPort = value;
		return this;
	}

	public System pid(int value) {
		this.pid = value;
		return this;
	}

	public Artifact artifact() {
		return this.artifact;
	}

	public List<Parameter> parameterList() {
		return Collections.unmodifiableList(parameterList);
	}

	public Parameter parameter(int index) {
		return parameterList.get(index);
	}

	public List<Parameter> parameterList(Predicate<Parameter> predicate) {
		return parameterList().stream().filter(predicate).collect(Collectors.toList());
	}

	public System artifact(Artifact value) {
		this.artifact = value;
		return this;
	}

	/**
	 * Adds the artifact's core node when present, then each parameter's; the LinkedHashSet keeps
	 * the order inherited, artifact, parameters and drops duplicates.
	 */
	protected List<Node> componentList$() {
		Set<Node> components = new LinkedHashSet(super.componentList$());
		if (artifact != null) components.add(this.artifact.core$());
		new ArrayList<>(parameterList).forEach(c -> components.add(c.core$()));
		return new ArrayList(components);
	}

	/**
	 * Exports five fields as one-element lists; processHandler is left out, identifier goes out as
	 * the Expression object rather than its value, and the primitives are boxed.
	 */
	protected Map<String, List<?>> variables$() {
		Map<String, List<?>> map = new LinkedHashMap();
		map.put("project", new ArrayList(Collections.singletonList(this.project)));
		map.put("identifier", new ArrayList(Collections.singletonList(this.identifier)));
		map.put("deployed", new ArrayList(Collections.singletonList(this.deployed)));
		map.put("managementPort", new ArrayList(Collections.singletonList(this.managementPort)));
		map.put("pid", new ArrayList(Collections.singletonList(this.pid)));
		return map;
	}

	/**
	 * The two type tests run independently; an Artifact child overwrites the field, while
	 * Parameter children append in arrival order.
	 */
	protected void addNode$(Node node) {
		super.addNode$(node);
		if (node.is("Artifact")) this.artifact = node.as(Artifact.class);
		if (node.is("System$Parameter")) this.parameterList.add(node.as(Parameter.class));
	}

	protected void removeNode$(Node node) {
		super.removeNode$(node);
		if (node.is("Artifact")) this.artifact = null;
		if (node.is("System$Parameter")) this.parameterList.remove(node.as(Parameter.class));
	}

	/**
	 * Each loader converts the raw values to the field's type and only the first result is kept.
	 * deployed, managementPort and pid unbox that result, so a null first value throws
	 * NullPointerException.
	 */
	protected void load$(String name, List<?> values) {
		super.load$(name, values);
		if (name.equalsIgnoreCase("project"))
			this.project = ((List<String>)StringLoader.load(values, this)).get(0);
		else if (name.equalsIgnoreCase("identifier"))
			this.identifier = (Expression)FunctionLoader.load(values, this, Expression.class).get(0);
		else if (name.equalsIgnoreCase("deployed"))
			this.deployed = ((List<Boolean>)BooleanLoader.load(values, this)).get(0);
		else if (name.equalsIgnoreCase("processHandler"))
			this.processHandler = ((List<ProcessHandler>)ObjectLoader.load(values, ProcessHandler.class, this)).get(0);
		else if (name.equalsIgnoreCase("managementPort"))
			this.managementPort = ((List<Integer>)IntegerLoader.load(values, this)).get(0);
		else if (name.equalsIgnoreCase("pid"))
			this.pid = ((List<Integer>)IntegerLoader.load(values, this)).get(0);
	}

	/**
	 * Values arrive already typed, except identifier, which is passed through FunctionLoader as in
	 * its fluent setter. The Boolean and Integer casts unbox, so a null value throws
	 * NullPointerException.
	 */
	protected void set$(String name, List<?> values) {
		super.set$(name, values);
		if (name.equalsIgnoreCase("project")) this.project = (String)values.get(0);
		else if (name.equalsIgnoreCase("identifier")) this.identifier = (Expression)FunctionLoader.load(values.get(0), this, Expression.class);
		else if (name.equalsIgnoreCase("deployed")) this.deployed = (Boolean)values.get(0);
		else if (name.equalsIgnoreCase("processHandler")) this.processHandler = (ProcessHandler)values.get(0);
		else if (name.equalsIgnoreCase("managementPort")) this.managementPort = (Integer)values.get(0);
		else if (name.equalsIgnoreCase("pid")) this.pid = (Integer)values.get(0);
	}

	public Create create() {
		return new Create((String)null);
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
		 * Creates the Artifact under this system's core node, using the builder's name as the node
		 * name, and sets only its identifier.
		 */
		public Artifact artifact(String identifier) {
			Artifact newElement = (Artifact)core$().graph().concept(Artifact.class).createNode(this.name, core$()).as(Artifact.class);
			newElement.core$().set(newElement, "identifier", Collections.singletonList(identifier));
			return newElement;
		}

		/**
		 * The name argument becomes the Parameter's name value; the builder field this.name is
		 * still what names the new node.
		 */
		public Parameter parameter(String name, String value) {
			Parameter newElement = (Parameter)core$().graph().concept(Parameter.class).createNode(this.name, core$()).as(Parameter.class);
			newElement.core$().set(newElement, "name", Collections.singletonList(name));
			newElement.core$().set(newElement, "value", Collections.singletonList(value));
			return newElement;
		}
	}

	public Clear clear() {
		return new Clear();
	}

	public class Clear {
		public Clear() {
		}

		/**
		 * Filters a copy of the parameter list, so deleting matches does not run over the list
		 * being streamed.
		 */
		public void parameter(Predicate<Parameter> filter) {
			(new ArrayList<>(parameterList())).stream().filter(filter).forEach(Layer::delete$);
		}
	}

	/**
	 * Name and value pair attached to a System; it holds no children of its own.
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

		/**
		 * Exports name then value, each as a one-element list.
		 */
		protected Map<String, List<?>> variables$() {
			Map<String, List<?>> map = new LinkedHashMap();
			map.put("name", new ArrayList(Collections.singletonList(name)));
			map.put("value", new ArrayList(Collections.singletonList(value)));
			return map;
		}

		/**
		 * The argument name is the attribute key and shadows the field, which is reached only as
		 * this.name.
		 */
		protected void load$(String name, List<?> values) {
			super.load$(name, values);
			if (name.equalsIgnoreCase("name")) this.name = ((List<String>)StringLoader.load(values, this)).get(0);
			else if (name.equalsIgnoreCase("value")) this.value = ((List<String>)StringLoader.load(values, this)).get(0);
		}

		/**
		 * Casts the already-typed first value to String; a non-String value throws
		 * ClassCastException.
		 */
		protected void set$(String name, List<?> values) {
			super.set$(name, values);
			if (name.equalsIgnoreCase("name")) this.name = (String)values.get(0);
			else if (name.equalsIgnoreCase("value")) this.value = (String)values.get(0);
		}

		/**
		 * Converts the node's graph to ConsulGraph through the framework's as.
		 */
		public ConsulGraph graph() {
			return ((ConsulGraph)core$().graph().as(ConsulGraph.class));
		}
	}

	public ConsulGraph graph() {
		return ((ConsulGraph)core$().graph().as(ConsulGraph.class));
	}
}
