/*
 * Records one log entry from a server: its time, level, message, source class and method, and
 * stack trace. Each setter returns the same object, so a record can be filled in one chained
 * expression, and each getter reuses its setter's name.
 */
package io.mitenix.consul.schemas;

import java.io.Serializable;

public class ServerLog implements Serializable {
	/**
	 * Starts as null, unlike the string fields, which start empty, so a record built without
	 * ts(...) has no time.
	 */
	private java.time.Instant ts;
	private String level = "";
	private String message = "";
	private String sourceClass = "";
	private String sourceMethod = "";
	private String stackTrace = "";

	public java.time.Instant ts() {
		return this.ts;
	}

	public String level() {
		return this.level;
	}

	public String message() {
		return this.message;
	}

	public String sourceClass() {
		return this.sourceClass;
	}

	public String sourceMethod() {
		return this.sourceMethod;
	}

	public String stackTrace() {
		return this.stackTrace;
	}

	public ServerLog ts(java.time.Instant ts) {
		this.ts = ts;
		return this;
	}

	public ServerLog level(String level) {
		this.level = level;
		return this;
	}

	public ServerLog message(String message) {
		this.message = message;
		return this;
	}

	public ServerLog sourceClass(String sourceClass) {
		this.sourceClass = sourceClass;
		return this;
	}

	public ServerLog sourceMethod(String sourceMethod) {
		this.sourceMethod = sourceMethod;
		return this;
	}

	public ServerLog stackTrace(String stackTrace) {
		this.stackTrace = stackTrace;
		return this;
	}


}
