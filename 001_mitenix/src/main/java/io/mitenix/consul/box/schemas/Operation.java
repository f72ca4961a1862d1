/*
 * A named operation with a description and a list of parameter strings, set through chained
 * same-named setters.
 */
package io.mitenix.consul.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Operation implements Serializable {
	private String name = "";
	private String description = "";
	private List<String> parameters = new ArrayList<>();

	public String name() {
		return this.name;
	}

	public String description() {
		return this.description;
	}

	public List<String> parameters() {
		return this.parameters;
	}

	public Operation name(String name) {
		this.name = name;
		return this;
	}

	public Operation description(String description) {
		this.description = description;
		return this;
	}

	/**
	 * Stores the caller's list itself; the default is an empty, mutable ArrayList that callers may
	 * fill through parameters().
	 */
	public Operation parameters(List<String> parameters) {
		this.parameters = parameters;
		return this;
	}
}
