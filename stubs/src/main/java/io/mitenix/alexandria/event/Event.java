// Stand-in for the alexandria framework's event (not available): a view over one live Message.
package io.mitenix.alexandria.event;

import io.mitenix.alexandria.message.Message;

import java.time.Instant;

public class Event {

	protected Message message;

	protected Event(String type) {
		this.message = new Message(type);
		this.message.set("ts", Instant.now());
	}

	public Event(Message message) {
		this.message = message;
	}

	public Instant ts() {
		return message.get("ts").as(Instant.class);
	}

	public Event ts(Instant ts) {
		message.set("ts", ts);
		return this;
	}

	public Event ss(String ss) {
		message.set("ss", ss);
		return this;
	}

	public Message toMessage() {
		return message;
	}

	@Override
	public String toString() {
		return message.toString();
	}
}
