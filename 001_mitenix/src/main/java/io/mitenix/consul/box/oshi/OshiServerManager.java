/*
 * Reports host metrics (CPU load, memory, disk, network traffic and per-process open files),
 * reading most of them through one OSHI SystemInfo built at construction. Each call queries
 * afresh, with no cached values. Directory size instead runs the external du command. Missing
 * disks, interfaces or processes and caught failures give 0, except usedHDDPercent, which gives
 * -1. Percentages pass through asPercent.
 */
package io.mitenix.consul.box.oshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSFileStore;
import oshi.software.os.OSProcess;

public class OshiServerManager {
	private final SystemInfo si;

	public OshiServerManager() {
		this.si = new SystemInfo();
		// Lowers every log4j logger that exists at this point to ERROR; loggers created later keep
		// their own level.
		LogManager.getCurrentLoggers().asIterator().forEachRemaining(c -> ((Logger) c).setLevel(Level.ERROR));
	}

	public double usedCPUUsagePercent() {
		CentralProcessor cpu = si.getHardware().getProcessor();
		// Of the three averages (1, 5 and 15 minutes), index 2 is the 15-minute system load
		// average.
		return cpu.getSystemLoadAverage(3)[2];
	}

	public double usedMemoryPercent() {
		GlobalMemory memory = si.getHardware().getMemory();
		long used = memory.getTotal() - memory.getAvailable();
		// Example: total 8000 and available 2000 give used 6000, so 75.0.
		return asPercent(used * 100.0F / memory.getTotal());
	}

	public long memoryCapacityInMb() {
		return si.getHardware().getMemory().getTotal() / (1024 * 1024);
	}

	public long hddCapacityInMb(String path) {
		OSFileStore osFileStore = new DiskStoreForPath().get(path);
		return osFileStore == null ? 0 : osFileStore.getTotalSpace() / (1024 * 1024);
	}

	public long directoryTotalSize(String directory) {
		try {
			if (!new File(directory).exists()) return 0;
			Process p = Runtime.getRuntime().exec(new String[]{"du", "-s", directory});
			p.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) builder.append(line).append("\n");
			String result = builder.toString();
			// du prints the size, a tab and then the path
			return (long) (Double.parseDouble(result.substring(0, result.indexOf("\t"))) / 1024 / 1024);
		} catch (IOException | InterruptedException | NumberFormatException e) {
			return 0;
		}
	}

	public int cores() {
		return si.getHardware().getProcessor().getLogicalProcessorCount();
	}

	public double usedHDDPercent(String path) {
		OSFileStore store = new DiskStoreForPath().get(path);
		if (store == null) return -1;
		// Example: free 25 of total 100 gives 100 - 25 = 75.
		return asPercent(100 - ((double) store.getFreeSpace() / store.getTotalSpace()) * 100);
	}

	public long megabytesReceived() {
		// Takes the first interface, in OSHI's order, that has an IPv4 address; its byte counters
		// are cumulative totals.
		NetworkIF networkIF = si.getHardware().getNetworkIFs().stream().filter(networkIf -> networkIf.getIPv4addr().length > 0).findFirst().orElse(null);
		return networkIF != null ? networkIF.getBytesRecv() / (1024 * 1024) : 0;
	}

	public long megabytesSent() {
		NetworkIF networkIF = si.getHardware().getNetworkIFs().stream().filter(networkIf -> networkIf.getIPv4addr().length > 0).findFirst().orElse(null);
		return networkIF != null ? networkIF.getBytesSent() / (1024 * 1024) : 0;
	}

	private static double asPercent(double number) {
		// Truncates to two decimals: 75.678 becomes 7567.8, floors to 7567, then 75.67.
		return Math.floor(number * 100) / 100;
	}

	public int openFiles(int pid) {
		try {
			OSProcess process = si.getOperatingSystem().getProcess(pid);
			if (process == null) return 0;
			// Any Throwable, not just a missing process, yields 0.
			return (int) process.getOpenFiles();
		} catch (Throwable e) {
			return 0;
		}
	}
}
