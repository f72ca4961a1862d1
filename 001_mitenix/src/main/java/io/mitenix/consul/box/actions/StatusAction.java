/*
 * Measures the host once and returns a ServerStatus with cpu, memory, disk use at the applications
 * directory's path, and megabytes received and sent. It holds the same fields
 * ScheduleServerStatusAction publishes, but returns them instead.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.server.ServerStatus;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.oshi.ServerInfoProvider;

import java.time.Instant;

public class StatusAction {

	public ConsulBox box;

	public ServerStatus execute() {
		ServerInfoProvider provider = new ServerInfoProvider();
		return new ServerStatus().ts(Instant.now()).serverId(box.serverId()).cpu(provider.usedCPUUsagePercent()).memory(provider.usedMemoryPercent())
				.hdd(provider.usedHDDPercent(box.applicationsDirectory().getAbsolutePath())).received(provider.megabytesReceived()).sent(provider.megabytesSent());
	}
}
