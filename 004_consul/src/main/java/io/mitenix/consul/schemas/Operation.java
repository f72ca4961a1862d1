/*
 * Holds a named operation with a description and a list of parameter strings, built through
 * chained setters that each return the same instance.
 */
package io.mitenix.consul.schemas;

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
	 * Keeps the caller's list itself, so later changes to that list show through parameters().
	 */
	public Operation parameters(List<String> parameters) {
		this.parameters = parameters;
		return this;
	}


}
