/*
 * Event named ProcessStatus that reports one process on one server: whether it runs, its pid, exit
 * value and debug port, and its memory, cpu, thread and open-file figures. Each field sits in the
 * inherited message under a key of the same name. Setters return this for chaining, and each
 * getter converts the value back to the boxed type its setter takes.
 */
package io.mitenix.cesar.datahub.events.consul.process;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class ProcessStatus extends Event implements Serializable {

	public ProcessStatus() {
		super("ProcessStatus");
	}

	/**
	 * Lets a generic event received from elsewhere be read through these typed accessors by
	 * reusing its message.
	 */
	public ProcessStatus(Event event) {
		this(event.toMessage());
	}

	public ProcessStatus(Message message) {
		super(message);
	}

	/**
	 * Narrows the return type so that ts and ss can stand anywhere in a chain of this class's
	 * setters.
	 */
	@Override
	public ProcessStatus ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ProcessStatus ss(String ss) {
		super.ss(ss);
		return this;
	}

	public String serverId() {
		return message.get("serverId").asString();
	}

	public String id() {
		return message.get("id").asString();
	}

	/**
	 * Returns a boxed Boolean, matching the boxed value the setter stores.
	 */
	public Boolean running() {
		return message.get("running").asBoolean();
	}

	public Integer pid() {
		return message.get("pid").asInteger();
	}

	public Integer exitValue() {
		return message.get("exitValue").asInteger();
	}

	public Integer debugPort() {
		return message.get("debugPort").asInteger();
	}

	/**
	 * Memory and cpu are stored as doubles here, while the ServerInfo event keeps memory as a
	 * long.
	 */
	public Double memory() {
		return message.get("memory").asDouble();
	}

	public Double cpu() {
		return message.get("cpu").asDouble();
	}

	public Integer threads() {
		return message.get("threads").asInteger();
	}

	public Integer openFiles() {
		return message.get("openFiles").asInteger();
	}

	public ProcessStatus serverId(String serverId) {
		this.message.set("serverId", serverId);
		return this;
	}

	public ProcessStatus id(String id) {
		this.message.set("id", id);
		return this;
	}

	public ProcessStatus running(Boolean running) {
		this.message.set("running", running);
		return this;
	}

	public ProcessStatus pid(Integer pid) {
		this.message.set("pid", pid);
		return this;
	}

	public ProcessStatus exitValue(Integer exitValue) {
		this.message.set("exitValue", exitValue);
		return this;
	}

	public ProcessStatus debugPort(Integer debugPort) {
		this.message.set("debugPort", debugPort);
		return this;
	}

	public ProcessStatus memory(Double memory) {
		this.message.set("memory", memory);
		return this;
	}

	public ProcessStatus cpu(Double cpu) {
		this.message.set("cpu", cpu);
		return this;
	}

	public ProcessStatus threads(Integer threads) {
		this.message.set("threads", threads);
		return this;
	}

	public ProcessStatus openFiles(Integer openFiles) {
		this.message.set("openFiles", openFiles);
		return this;
	}
}
