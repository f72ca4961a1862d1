// Stand-in for the graph framework's stash model (not available): a stored node, its concepts, variables and components.
package io.mitenix.magritte.io.model;

import java.util.ArrayList;
import java.util.List;

public class Node {
	public List<String> layers = new ArrayList<>();
	public String name;
	public List<Node> nodes = new ArrayList<>();
	public List<Variable> variables = new ArrayList<>();
}
