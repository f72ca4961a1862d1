package io.mitenix.consul.box.oshi;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.NetworkIF;
import oshi.software.os.OSProcess;

public class ServerInfoProvider {
	public static final String LOOPBACK_ADDRESS = "127.0.0.1";
	private final SystemInfo si;

	public ServerInfoProvider() {
		this.si = new SystemInfo();
		// Lowers every current log4j logger to ERROR when the provider is built, quieting their
		// lower-level output.
		LogManager.getCurrentLoggers().asIterator().forEachRemaining(c -> ((Logger) c).setLevel(Level.ERROR));
	}

	// 15-minute system load average
	public double usedCPUUsagePercent() {
		CentralProcessor cpu = si.getHardware().getProcessor();
		return cpu.getSystemLoadAverage(3)[2];
	}

	public double usedMemoryPercent() {
		GlobalMemory memory = si.getHardware().getMemory();
		long used = memory.getTotal() - memory.getAvailable();
		// For example, 16 GB total with 4 GB available gives 75.0.
		return asPercent(((used * 100f) / memory.getTotal()));
	}

	public long memoryCapacityInMb() {
		return (si.getHardware().getMemory().getTotal()) / 1048576;
	}

	public long hddCapacityInMb(String path) {
		return (new File(path).getTotalSpace()) / 1048576;
	}

	public long directoryTotalSize(String directory) {
		try {
			if (!new File(directory).exists()) return 0L;
			Process p = new ProcessBuilder("du", "-s", directory).start();
			// Output is read only after du has exited.
			p.waitFor();

			BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				builder.append(line);
				builder.append('\n');
			}
			String text = builder.toString();
			// Takes the number before the first tab of du's output, e.g. "2097152\t/opt" gives 2.
			return (long) (Double.parseDouble(text.substring(0, text.indexOf("\t"))) / 1048576d);
		} catch (IOException | InterruptedException | NumberFormatException e) {
			return 0L;
		}
	}

	public int cores() {
		return si.getHardware().getProcessor().getLogicalProcessorCount();
	}

	public double usedHDDPercent(String path) {
		File file = new File(path);
		long total = file.getTotalSpace();
		long free = file.getFreeSpace();
		// Used share is 100 minus the free share, e.g. 25 of 100 GB free gives 75.0. A path with
		// zero total space gives NaN.
		return asPercent(100 - ((((double) free) / total) * 100.));
	}

	public long megabytesReceived() {
		// Picks the first interface reporting any IPv4 address, in OSHI's list order, and gives 0
		// when there is none.
		NetworkIF networkIF = si.getHardware().getNetworkIFs().stream().filter(i -> i.getIPv4addr().length > 0).findFirst().orElse(null);
		return networkIF != null ? networkIF.getBytesRecv() / 1048576 : 0;
	}

	public long megabytesSent() {
		NetworkIF networkIF = si.getHardware().getNetworkIFs().stream().filter(i -> i.getIPv4addr().length > 0).findFirst().orElse(null);
		return networkIF != null ? networkIF.getBytesSent() / 1048576 : 0;
	}

	public int openFiles(int pid) {
		try {
			// Any failure, including a process that is not found, reports 0 open files.
			OSProcess process = si.getOperatingSystem().getProcess(pid);
			if (process == null) return 0;
			return (int) process.getOpenFiles();
		} catch (Throwable e) {
			return 0;
		}
	}

	public String ip() {
		try {
			String hostAddress = Inet4Address.getLocalHost().getHostAddress();
			return hostAddress.equals(LOOPBACK_ADDRESS) ? findInNetworkInterfaces() : hostAddress;
		} catch (UnknownHostException e) {
			return "0.0.0.0";
		}
	}

	private String findInNetworkInterfaces() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface networkInterface : Collections.list(interfaces))
				for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses())) {
					// The first non-loopback IPv4 address wins, in enumeration order. If none is
					// found or a socket error occurs, the result is 0.0.0.0.
					if (inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress() && !LOOPBACK_ADDRESS.equals(inetAddress.getHostAddress()))
						return inetAddress.getHostAddress();
				}
		} catch (SocketException e) {
			io.mitenix.alexandria.logger.Logger.error(e);
		}
		return "0.0.0.0";
	}

	private static double asPercent(double number) {
		// Rounds down to two decimals, e.g. 75.678 gives 75.67.
		return Math.floor(number * 100) / 100;
	}
}
