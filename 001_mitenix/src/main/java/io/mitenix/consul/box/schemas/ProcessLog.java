/*
 * A time-stamped log entry with three strings, serverId, id and value, each empty until set
 * through its chained setter.
 */
package io.mitenix.consul.box.schemas;

import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Instant;

public class ProcessLog implements Serializable {
	/**
	 * ts has no default and stays null until set; the adapter writes it as ISO-8601 text and null
	 * as JSON null.
	 */
	@JsonAdapter(InstantAdapter.class)
	private Instant ts;
	private String serverId = "";
	private String id = "";
	private String value = "";

	public Instant ts() {
		return this.ts;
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

	public ProcessLog ts(Instant ts) {
		this.ts = ts;
		return this;
	}

	public ProcessLog serverId(String serverId) {
		this.serverId = serverId;
		return this;
	}

	public ProcessLog id(String id) {
		this.id = id;
		return this;
	}

	public ProcessLog value(String value) {
		this.value = value;
		return this;
	}
}
