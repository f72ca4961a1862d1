/*
 * Event named ProcessLog that carries a process's log text along with the server and process ids.
 * Each field is a key of the inherited message: the setters write it and return this so calls
 * chain, and the getters read it back as a string.
 */
package io.mitenix.cesar.datahub.events.consul.process;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class ProcessLog extends Event implements Serializable {

	public ProcessLog() {
		super("ProcessLog");
	}

	/**
	 * Wraps the message of any other event so that its fields can be read through this type's
	 * accessors.
	 */
	public ProcessLog(Event event) {
		this(event.toMessage());
	}

	public ProcessLog(Message message) {
		super(message);
	}

	/**
	 * Overridden only to narrow the return type, so a timestamp can open a chain of this class's
	 * setters.
	 */
	@Override
	public ProcessLog ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ProcessLog ss(String ss) {
		super.ss(ss);
		return this;
	}

	public String serverId() {
		return message.get("serverId").asString();
	}

	public String id() {
		return message.get("id").asString();
	}

	public String value() {
		return message.get("value").asString();
	}

	public ProcessLog serverId(String serverId) {
		this.message.set("serverId", serverId);
		return this;
	}

	public ProcessLog id(String id) {
		this.message.set("id", id);
		return this;
	}

	public ProcessLog value(String value) {
		this.message.set("value", value);
		return this;
	}
}
