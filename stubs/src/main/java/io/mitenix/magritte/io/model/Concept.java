// Stand-in for the graph framework's stash model (not available): a concept of a language.
package io.mitenix.magritte.io.model;

import java.util.ArrayList;
import java.util.List;

public class Concept {
	public String className;
	public List<Content> contentRules = new ArrayList<>();
	public boolean isAbstract;
	public boolean isFacet;
	public boolean isMain;
	public boolean isMetaConcept;
	public String name;
	public List<Node> nodes = new ArrayList<>();
	public List<Object> parameters = new ArrayList<>();
	public String parent;
	public List<String> types = new ArrayList<>();
	public List<Variable> variables = new ArrayList<>();

	public static class Content {
		public int max;
		public int min;
		public String type;
	}
}
