/*
 * A time-stamped snapshot with an id, memory and cpu figures and a thread count, each set through
 * a same-named setter that returns the object.
 */
package io.mitenix.consul.box.schemas;

import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Instant;

public class SystemStatus implements Serializable {
	@JsonAdapter(InstantAdapter.class)
	private Instant ts;
	private String id = "";
	private double memory = 0.0;
	private double cpu = 0.0;
	/**
	 * threads is a boxed Integer starting at 0, while memory and cpu are primitives starting at
	 * 0.0; ts is null until set.
	 */
	private Integer threads = 0;

	public Instant ts() {
		return this.ts;
	}

	public String id() {
		return this.id;
	}

	public double memory() {
		return this.memory;
	}

	public double cpu() {
		return this.cpu;
	}

	public Integer threads() {
		return this.threads;
	}

	public SystemStatus ts(Instant ts) {
		this.ts = ts;
		return this;
	}

	public SystemStatus id(String id) {
		this.id = id;
		return this;
	}

	public SystemStatus memory(double memory) {
		this.memory = memory;
		return this;
	}

	public SystemStatus cpu(double cpu) {
		this.cpu = cpu;
		return this;
	}

	public SystemStatus threads(Integer threads) {
		this.threads = threads;
		return this;
	}
}
