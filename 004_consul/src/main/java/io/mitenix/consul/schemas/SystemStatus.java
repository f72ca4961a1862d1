/*
 * Holds a timed snapshot of one running system: its project, its id, the server it runs on,
 * whether it is started, and its memory, CPU and thread count. Each setter returns this for
 * chaining.
 */
package io.mitenix.consul.schemas;

import java.io.Serializable;

public class SystemStatus implements Serializable {
	/**
	 * Null until set.
	 */
	private java.time.Instant ts;
	private String project = "";
	private String id = "";
	private String serverID = "";
	/**
	 * Defaults to true, so a snapshot built without started(...) reports the system as started.
	 */
	private Boolean started = true;
	private double memory = 0.0;
	private double cpu = 0.0;
	/**
	 * Boxed like started, so either can be set to null, and a caller that unboxes it would then
	 * get a NullPointerException.
	 */
	private Integer threads = 0;

	public java.time.Instant ts() {
		return this.ts;
	}

	public String project() {
		return this.project;
	}

	public String id() {
		return this.id;
	}

	public String serverID() {
		return this.serverID;
	}

	public Boolean started() {
		return this.started;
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

	public SystemStatus ts(java.time.Instant ts) {
		this.ts = ts;
		return this;
	}

	public SystemStatus project(String project) {
		this.project = project;
		return this;
	}

	public SystemStatus id(String id) {
		this.id = id;
		return this;
	}

	public SystemStatus serverID(String serverID) {
		this.serverID = serverID;
		return this;
	}

	public SystemStatus started(Boolean started) {
		this.started = started;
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
