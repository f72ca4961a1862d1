/*
 * Reads ip, disk and memory from ServerInfoProvider and compares them, together with the server
 * id, against the graph's Info. Only when something differs is the Info created or updated, saved,
 * and a ServerInfo event published.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.consul.server.ServerInfo;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.oshi.ServerInfoProvider;
import io.mitenix.consul.model.Info;

import java.time.Instant;

/**
 * Keeps the server's ip, memory and disk in the graph's Info and publishes them when they change.
 */
public class CheckServerInfoChangesAction {

	public ConsulBox box;

	public void execute() {
		ServerInfoProvider provider = new ServerInfoProvider();
		String ip = provider.ip();
		// Disk capacity is measured for the location of the applications directory.
		long disk = provider.hddCapacityInMb(box.applicationsDirectory().getAbsolutePath());
		double memory = provider.memoryCapacityInMb();
		Info info = box.graph().info();
		// While all four values match, nothing is saved or published; memory is compared as a
		// double with ==.
		if (info != null && box.serverId().equals(info.serverId()) && ip.equals(info.ip()) && info.diskSize() == disk && info.memorySize() == memory) return;
		if (info == null) info = box.graph().create().info(box.serverId(), disk, memory, ip, null);
		else info.serverId(box.serverId()).ip(ip).diskSize(disk).memorySize(memory);
		info.save$();
		// Without a terminal the Info is still saved, but no event goes out.
		if (box.terminal() == null) return;
		// Memory is cast to long for the event, dropping any fraction; for example, 16384.7
		// becomes 16384.
		box.terminal().publish(new ServerInfo().ts(Instant.now()).serverId(box.serverId()).ip(ip).cores(provider.cores()).memory((long) memory).hdd(disk)
				.scope(info.scope() == null ? null : info.scope().name()));
	}
}
