/*
 * Typed view over a DeployResult event message, exposing a success flag, free-text remarks and two
 * port numbers as keys of the underlying Message, with fluent setters that return this.
 */
package io.mitenix.cesar.datahub.events;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class DeployResult extends Event implements Serializable {

	public DeployResult() {
		super("DeployResult");
	}

	public DeployResult(Event event) {
		this(event.toMessage());
	}

	public DeployResult(Message message) {
		super(message);
	}

	@Override
	public DeployResult ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public DeployResult ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Reads without a presence check, unlike remarks, so a missing key goes to Message.get as is;
	 * the two port getters behave the same.
	 */
	public Boolean success() {
		return message.get("success").asBoolean();
	}

	public String remarks() {
		return !message.contains("remarks") ? null : message.get("remarks").asString();
	}

	public Integer debugPort() {
		return message.get("debugPort").asInteger();
	}

	public Integer managementPort() {
		return message.get("managementPort").asInteger();
	}

	/**
	 * A null flag removes the key, while the port setters below pass null straight to set.
	 */
	public DeployResult success(Boolean success) {
		if (success == null) this.message.remove("success");
		else this.message.set("success", success);
		return this;
	}

	public DeployResult remarks(String remarks) {
		if (remarks == null) this.message.remove("remarks");
		else this.message.set("remarks", remarks);
		return this;
	}

	public DeployResult debugPort(Integer debugPort) {
		this.message.set("debugPort", debugPort);
		return this;
	}

	public DeployResult managementPort(Integer managementPort) {
		this.message.set("managementPort", managementPort);
		return this;
	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}

}
