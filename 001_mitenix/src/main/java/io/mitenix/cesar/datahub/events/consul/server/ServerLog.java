/*
 * Event named ServerLog that carries one log record from a server: its level, text, source class
 * and method, and stack trace. All are strings in the inherited message, kept under keys of the
 * same names, with chaining setters and plain getters.
 */
package io.mitenix.cesar.datahub.events.consul.server;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class ServerLog extends Event implements Serializable {

	public ServerLog() {
		super("ServerLog");
	}

	public ServerLog(Event event) {
		this(event.toMessage());
	}

	public ServerLog(Message message) {
		super(message);
	}

	@Override
	public ServerLog ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ServerLog ss(String ss) {
		super.ss(ss);
		return this;
	}

	public String serverId() {
		return message.get("serverId").asString();
	}

	public String level() {
		return message.get("level").asString();
	}

	/**
	 * The method shares its name with the inherited message field; Java keeps methods and fields
	 * apart, so message.get here still reaches the field.
	 */
	public String message() {
		return message.get("message").asString();
	}

	public String sourceClass() {
		return message.get("sourceClass").asString();
	}

	public String sourceMethod() {
		return message.get("sourceMethod").asString();
	}

	public String stackTrace() {
		return message.get("stackTrace").asString();
	}

	public ServerLog serverId(String serverId) {
		this.message.set("serverId", serverId);
		return this;
	}

	public ServerLog level(String level) {
		this.message.set("level", level);
		return this;
	}

	/**
	 * The parameter shadows the inherited message field, so this.message is needed to reach the
	 * event's message, while the bare name is the text being stored.
	 */
	public ServerLog message(String message) {
		this.message.set("message", message);
		return this;
	}

	public ServerLog sourceClass(String sourceClass) {
		this.message.set("sourceClass", sourceClass);
		return this;
	}

	public ServerLog sourceMethod(String sourceMethod) {
		this.message.set("sourceMethod", sourceMethod);
		return this;
	}

	public ServerLog stackTrace(String stackTrace) {
		this.message.set("stackTrace", stackTrace);
		return this;
	}
}
