// Stand-in for the graph framework's stash model (not available). Kryo writes fields sorted by name: keep names and types.
package io.mitenix.magritte.io.model;

import java.util.ArrayList;
import java.util.List;

public class Stash {
	public String codeBase;
	public List<Concept> concepts = new ArrayList<>();
	public List<Concept.Content> contentRules = new ArrayList<>();
	public String language;
	public List<Node> nodes = new ArrayList<>();
	public String path;
	public List<String> uses = new ArrayList<>();
	public String version;
}
