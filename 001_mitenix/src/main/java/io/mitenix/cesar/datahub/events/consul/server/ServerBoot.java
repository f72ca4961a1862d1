/*
 * Event named ServerBoot that only records which server booted, under the serverId key of the
 * inherited message; NotifyBootAction publishes it stamped with the current time.
 */
package io.mitenix.cesar.datahub.events.consul.server;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class ServerBoot extends Event implements Serializable {

	public ServerBoot() {
		super("ServerBoot");
	}

	/**
	 * Reads another event's message through this type.
	 */
	public ServerBoot(Event event) {
		this(event.toMessage());
	}

	public ServerBoot(Message message) {
		super(message);
	}

	@Override
	public ServerBoot ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ServerBoot ss(String ss) {
		super.ss(ss);
		return this;
	}

	public String serverId() {
		return message.get("serverId").asString();
	}

	public ServerBoot serverId(String serverId) {
		this.message.set("serverId", serverId);
		return this;
	}
}
