/*
 * Event named ServerStatus that holds a server's periodic figures. Cpu, memory and disk are
 * doubles, and the received and sent counts are longs; each is stored in the inherited message
 * under its own key. Setters return this for chaining, and getters convert each value back to its
 * setter's type.
 */
package io.mitenix.cesar.datahub.events.consul.server;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class ServerStatus extends Event implements Serializable {

	public ServerStatus() {
		super("ServerStatus");
	}

	public ServerStatus(Event event) {
		this(event.toMessage());
	}

	public ServerStatus(Message message) {
		super(message);
	}

	/**
	 * Narrows the return type so the timestamp can open a chain of this class's setters.
	 */
	@Override
	public ServerStatus ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ServerStatus ss(String ss) {
		super.ss(ss);
		return this;
	}

	public String serverId() {
		return message.get("serverId").asString();
	}

	public Double cpu() {
		return message.get("cpu").asDouble();
	}

	public Double memory() {
		return message.get("memory").asDouble();
	}

	public Double hdd() {
		return message.get("hdd").asDouble();
	}

	/**
	 * Received and sent go through the generic as(Long.class) conversion to match the longs their
	 * setters store.
	 */
	public Long received() {
		return message.get("received").as(Long.class);
	}

	public Long sent() {
		return message.get("sent").as(Long.class);
	}

	public ServerStatus serverId(String serverId) {
		this.message.set("serverId", serverId);
		return this;
	}

	public ServerStatus cpu(Double cpu) {
		this.message.set("cpu", cpu);
		return this;
	}

	public ServerStatus memory(Double memory) {
		this.message.set("memory", memory);
		return this;
	}

	public ServerStatus hdd(Double hdd) {
		this.message.set("hdd", hdd);
		return this;
	}

	public ServerStatus received(Long received) {
		this.message.set("received", received);
		return this;
	}

	public ServerStatus sent(Long sent) {
		this.message.set("sent", sent);
		return this;
	}
}
