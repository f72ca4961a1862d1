/*
 * Records one value logged for a system, tagged with its project, the server id it came from, an
 * entry id and a time. Each setter returns the same instance for chaining.
 */
package io.mitenix.consul.schemas;

import java.io.Serializable;

public class SystemLog implements Serializable {
	/**
	 * Stays null until ts(...) is called, while the string fields default to empty.
	 */
	private java.time.Instant ts;
	private String project = "";
	private String serverId = "";
	private String id = "";
	private String value = "";

	public java.time.Instant ts() {
		return this.ts;
	}

	public String project() {
		return this.project;
	}

	public String serverId() {
		return this.serverId;
	}

	public String id() {
		return this.id;
	}

	public String value() {
		return this.value;
	}

	public SystemLog ts(java.time.Instant ts) {
		this.ts = ts;
		return this;
	}

	public SystemLog project(String project) {
		this.project = project;
		return this;
	}

	public SystemLog serverId(String serverId) {
		this.serverId = serverId;
		return this;
	}

	public SystemLog id(String id) {
		this.id = id;
		return this;
	}

	public SystemLog value(String value) {
		this.value = value;
		return this;
	}


}
