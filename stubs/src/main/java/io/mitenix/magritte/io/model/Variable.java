// Stand-in for the graph framework's stash model (not available): a named list of values.
package io.mitenix.magritte.io.model;

import java.util.ArrayList;
import java.util.List;

public class Variable {
	public String name;
	public List<Object> values = new ArrayList<>();

	public Variable() {
	}

	public Variable(String name, List<Object> values) {
		this.name = name;
		this.values = values;
	}
}
