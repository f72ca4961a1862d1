/*
 * Serializable holder that pairs an activity name with its version list. Its setters return this
 * so values can be chained.
 */
package io.mitenix.consul.activitymarket.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityInfo implements Serializable {

	private String name;
	/**
	 * The list starts empty rather than null. The setter replaces the reference without copying,
	 * so passing null makes versions() return null.
	 */
	private List<String> versions = new ArrayList<>();


	public String name() {
		return this.name;
	}

	public List<String> versions() {
		return this.versions;
	}

	public ActivityInfo name(String name) {
		this.name = name;
		return this;
	}

	public ActivityInfo versions(List<String> versions) {
		this.versions = versions;
		return this;
	}
}
