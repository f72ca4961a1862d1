/*
 * Publishes one ServerStatus of the host to the terminal per call, stamped with the current time
 * and server id. Disk use is measured for the absolute path of the applications directory.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.server.ServerStatus;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.oshi.ServerInfoProvider;

import java.time.Instant;

public class ScheduleServerStatusAction {

	public ConsulBox box;

	public void execute() {
		// Returns before taking any measurement when no terminal is set.
		if (box.terminal() == null) return;
		ServerInfoProvider provider = new ServerInfoProvider();
		String path = box.applicationsDirectory().getAbsolutePath();
		box.terminal().publish(new ServerStatus().ts(Instant.now()).serverId(box.serverId()).cpu(provider.usedCPUUsagePercent())
				.memory(provider.usedMemoryPercent()).hdd(provider.usedHDDPercent(path)).received(provider.megabytesReceived()).sent(provider.megabytesSent()));
	}
}
