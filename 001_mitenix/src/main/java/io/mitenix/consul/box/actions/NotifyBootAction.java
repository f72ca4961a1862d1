/*
 * Publishes a ServerBoot event with the current time and the box's server id, and does nothing
 * when the box has no terminal.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.server.ServerBoot;
import io.mitenix.consul.box.ConsulBox;

import java.time.Instant;

public class NotifyBootAction {

	public ConsulBox box;

	public void execute() {
		if (box.terminal() == null) return;
		box.terminal().publish(new ServerBoot().ts(Instant.now()).serverId(box.serverId()));
	}
}
