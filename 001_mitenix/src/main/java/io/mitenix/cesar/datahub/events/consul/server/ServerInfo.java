/*
 * Event named ServerInfo that describes a server's ip, core count, memory, disk size and scope.
 * CheckServerInfoChangesAction builds it when the stored figures change. Each field lives in the
 * inherited message under its own key, set by chaining setters and read back by the getters.
 */
package io.mitenix.cesar.datahub.events.consul.server;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;

public class ServerInfo extends Event implements Serializable {

	public ServerInfo() {
		super("ServerInfo");
	}

	public ServerInfo(Event event) {
		this(event.toMessage());
	}

	public ServerInfo(Message message) {
		super(message);
	}

	@Override
	public ServerInfo ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public ServerInfo ss(String ss) {
		super.ss(ss);
		return this;
	}

	public String serverId() {
		return message.get("serverId").asString();
	}

	public String ip() {
		return message.get("ip").asString();
	}

	public Integer cores() {
		return message.get("cores").asInteger();
	}

	/**
	 * Read with the generic as(Long.class) conversion, matching the long the setter stores.
	 */
	public Long memory() {
		return message.get("memory").as(Long.class);
	}

	public Long hdd() {
		// CheckServerInfoChangesAction fills this from ServerInfoProvider.hddCapacityInMb for the
		// applications directory.
		return message.get("hdd").as(Long.class);
	}

	public String scope() {
		// Holds the name of the graph Info's scope, or null when the Info has none.
		return message.get("scope").asString();
	}

	public ServerInfo serverId(String serverId) {
		this.message.set("serverId", serverId);
		return this;
	}

	public ServerInfo ip(String ip) {
		this.message.set("ip", ip);
		return this;
	}

	public ServerInfo cores(Integer cores) {
		this.message.set("cores", cores);
		return this;
	}

	public ServerInfo memory(Long memory) {
		this.message.set("memory", memory);
		return this;
	}

	public ServerInfo hdd(Long hdd) {
		this.message.set("hdd", hdd);
		return this;
	}

	public ServerInfo scope(String scope) {
		this.message.set("scope", scope);
		return this;
	}
}
