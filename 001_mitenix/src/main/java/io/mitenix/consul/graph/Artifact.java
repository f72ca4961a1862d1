/*
 * Holds one artifact entry in a graph of layered nodes: an identifier, a classpath prefix and any
 * number of child Artifactory entries, each with a URL, an id, a user and a password. The
 * protected hooks carry state in and out: load$ and set$ fill fields from value lists, variables$
 * exports them, and addNode$ and removeNode$ keep artifactoryList in step with child nodes. Create
 * builds a child Artifactory node under this one and sets its four values through the node core.
 * Clear deletes the children that match a filter.
 */
package io.mitenix.consul.graph;

import io.mitenix.magritte.framework.Layer;
import io.mitenix.magritte.framework.Node;
import io.mitenix.magritte.framework.loaders.StringLoader;
import io.mitenix.magritte.framework.tags.Component;
import io.mitenix.magritte.framework.tags.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class Artifact extends Layer implements Component, Terminal {
	protected String identifier;
	protected String classpathPrefix;
	/**
	 * Child Artifactory layers in arrival order; within this class only addNode$ and removeNode$
	 * change it.
	 */
	protected List<Artifact.Artifactory> artifactoryList = new ArrayList<>();

	public Artifact(Node node) {
		super(node);
	}

	public String identifier() {
		return identifier;
	}

	public String classpathPrefix() {
		return classpathPrefix;
	}

	/**
	 * Assigns the field directly without going through set$, and returns this so setters can be
	 * chained.
	 */
	public Artifact identifier(String value) {
		identifier = value;
		return this;
	}

	public Artifact classpathPrefix(String value) {
		classpathPrefix = value;
		return this;
	}

	/**
	 * Read-only view over the live list, so later additions show through; mutating it throws
	 * UnsupportedOperationException.
	 */
	public List<Artifact.Artifactory> artifactoryList() {
		return Collections.unmodifiableList(artifactoryList);
	}

	/**
	 * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
	 */
	public Artifact.Artifactory artifactory(int index) {
		return artifactoryList.get(index);
	}

	public List<Artifact.Artifactory> artifactoryList(Predicate<Artifact.Artifactory> predicate) {
		return artifactoryList().stream().filter(predicate).collect(Collectors.toList());
	}

	/**
	 * Merges the inherited components with each Artifactory's core node; the LinkedHashSet drops a
	 * node super already listed and keeps first-seen order. The loop runs over a copy of
	 * artifactoryList.
	 */
	protected List<Node> componentList$() {
		Set<Node> components = new LinkedHashSet<>(super.componentList$());
		new ArrayList<>(artifactoryList).forEach(c -> components.add(c.core$()));
		return new ArrayList<>(components);
	}

	/**
	 * Each field goes out as a one-element list, even when null, since singletonList accepts null;
	 * the ArrayList wrapper makes that list mutable.
	 */
	protected Map<String, List<?>> variables$() {
		Map<String, List<?>> map = new LinkedHashMap<>();
		map.put("identifier", new ArrayList<>(Collections.singletonList(identifier)));
		map.put("classpathPrefix", new ArrayList<>(Collections.singletonList(classpathPrefix)));
		return map;
	}

	/**
	 * After the inherited handling, a child that passes the Artifact$Artifactory type test is also
	 * appended to artifactoryList.
	 */
	protected void addNode$(Node node) {
		super.addNode$(node);
		if (node.is("Artifact$Artifactory")) {
			this.artifactoryList.add(node.as(Artifact.Artifactory.class));
		}

	}

	protected void removeNode$(Node node) {
		super.removeNode$(node);
		if (node.is("Artifact$Artifactory")) {
			this.artifactoryList.remove(node.as(Artifact.Artifactory.class));
		}

	}

	/**
	 * Converts the raw values through StringLoader and keeps only the first result. Names match
	 * ignoring case, so "IDENTIFIER" also sets identifier; any other name is handled only by
	 * super.load$.
	 */
	protected void load$(String name, List<?> values) {
		super.load$(name, values);
		if (name.equalsIgnoreCase("identifier")) {
			this.identifier = (String)((List)StringLoader.load(values, this)).get(0);
		}  else if (name.equalsIgnoreCase("classpathPrefix")) {
			this.classpathPrefix = (String)((List)StringLoader.load(values, this)).get(0);
		}

	}

	/**
	 * Unlike load$, expects values already typed and casts the first straight to String; a
	 * non-String first element throws ClassCastException.
	 */
	protected void set$(String name, List<?> values) {
		super.set$(name, values);
		if (name.equalsIgnoreCase("identifier")) {
			this.identifier = (String)values.get(0);
		}  else if (name.equalsIgnoreCase("classpathPrefix")) {
			this.classpathPrefix = (String)values.get(0);
		}

	}

	/**
	 * Passes a null name, which createNode receives as the name of each new child.
	 */
	public Artifact.Create create() {
		return new Artifact.Create((String)null);
	}

	public Artifact.Create create(String name) {
		return new Artifact.Create(name);
	}

	public class Create {
		protected final String name;

		public Create(String name) {
			this.name = name;
		}

		/**
		 * Creates the child under this artifact's core node with the builder's name, converts it
		 * to an Artifactory, then sets each field through the core as a one-element list rather
		 * than through the fluent setters.
		 */
		public Artifact.Artifactory artifactory(String url, String mavenId, String user, String password) {
			Artifact.Artifactory newElement = Artifact.this.core$().graph().concept(Artifact.Artifactory.class).createNode(this.name, Artifact.this.core$()).as(Artifact.Artifactory.class);
			newElement.core$().set(newElement, "url", Collections.singletonList(url));
			newElement.core$().set(newElement, "mavenId", Collections.singletonList(mavenId));
			newElement.core$().set(newElement, "user", Collections.singletonList(user));
			newElement.core$().set(newElement, "password", Collections.singletonList(password));
			return newElement;
		}
	}

	public Artifact.Clear clear() {
		return new Artifact.Clear();
	}

	public class Clear {
		public Clear() {
		}

		/**
		 * Streams over a copy of the list, so each matching child is visited once even if deleting
		 * it changes artifactoryList.
		 */
		public void artifactory(Predicate<Artifact.Artifactory> filter) {
			(new ArrayList<>(Artifact.this.artifactoryList())).stream().filter(filter).forEach(Layer::delete$);
		}
	}

	/**
	 * Leaf entry for one repository; it tracks no children of its own and keeps the inherited
	 * component list.
	 */
	public static class Artifactory extends Layer implements Terminal {
		protected String url;
		protected String mavenId;
		protected String user;
		protected String password;

		public Artifactory(Node node) {
			super(node);
		}

		public String url() {
			return url;
		}

		public String mavenId() {
			return mavenId;
		}

		public String user() {
			return user;
		}

		public String password() {
			return password;
		}

		public Artifact.Artifactory url(String value) {
			url = value;
			return this;
		}

		public Artifact.Artifactory mavenId(String value) {
			mavenId = value;
			return this;
		}

		public Artifact.Artifactory user(String value) {
			user = value;
			return this;
		}

		public Artifact.Artifactory password(String value) {
			password = value;
			return this;
		}

		/**
		 * Exports the four fields in the fixed order url, mavenId, user, password, each as a
		 * one-element list.
		 */
		protected Map<String, List<?>> variables$() {
			Map<String, List<?>> map = new LinkedHashMap<>();
			map.put("url", new ArrayList<>(Collections.singletonList(url)));
			map.put("mavenId", new ArrayList<>(Collections.singletonList(mavenId)));
			map.put("user", new ArrayList<>(Collections.singletonList(user)));
			map.put("password", new ArrayList<>(Collections.singletonList(password)));
			return map;
		}

		/**
		 * Names match ignoring case; a name outside the four fields reaches only super.load$.
		 */
		protected void load$(String name, List<?> values) {
			super.load$(name, values);
			if (name.equalsIgnoreCase("url")) {
				url = (String)((List)StringLoader.load(values, this)).get(0);
			}  else if (name.equalsIgnoreCase("mavenId")) {
				mavenId = (String)((List)StringLoader.load(values, this)).get(0);
			}  else if (name.equalsIgnoreCase("user")) {
				user = (String)((List)StringLoader.load(values, this)).get(0);
			}  else if (name.equalsIgnoreCase("password")) {
				password = (String)((List)StringLoader.load(values, this)).get(0);
			}

		}

		/**
		 * Casts the already-typed first value to String, so a non-String value throws
		 * ClassCastException.
		 */
		protected void set$(String name, List<?> values) {
			super.set$(name, values);
			if (name.equalsIgnoreCase("url")) {
				url = (String)values.get(0);
			}  else if (name.equalsIgnoreCase("mavenId")) {
				mavenId = (String)values.get(0);
			}  else if (name.equalsIgnoreCase("user")) {
				user = (String)values.get(0);
			}  else if (name.equalsIgnoreCase("password")) {
				password = (String)values.get(0);
			}

		}

		/**
		 * Converts the node's graph to ConsulGraph through the framework's as.
		 */
		public ConsulGraph graph() {
			return this.core$().graph().as(ConsulGraph.class);
		}
	}

	public ConsulGraph graph() {
		return this.core$().graph().as(ConsulGraph.class);
	}
}
