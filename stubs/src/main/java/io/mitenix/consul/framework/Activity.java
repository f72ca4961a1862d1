// Stand-in for the activity host's plug-in API (not available): the host configures an activity with a Context and
// its own Store, then starts and stops it. System reads this machine through OSHI.
package io.mitenix.consul.framework;

import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.Json;
import io.mitenix.consul.terminal.Terminal;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import oshi.SystemInfo;
import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.hardware.NetworkIF;
import oshi.software.os.FileSystem;
import oshi.software.os.OSFileStore;

public interface Activity {

	String id();

	Result configure(Context context, Store store);

	Map<String, String> currentConfiguration();

	Result onStart();

	Result onStop();

	record Result(boolean success, String message) {
	}

	/**
	 * observer is the id of the host program instance; ss the host's own source-sensor string.
	 */
	record Context(Map<String, String> initialConfiguration, String observer, String hostName, String ss, System system, Terminal terminal) {
	}

	/**
	 * One activity's values, kept as text in folder/store.json: a type with a static from(String[]) as its
	 * tab-separated toString(), anything else as JSON. Keys are bare: a leading "activity-id#" is dropped.
	 */
	class Store {
		private final File folder;
		private final String prefix;
		private final Map<String, String> values;

		public Store(File folder, String activityId) throws IOException {
			this.folder = folder;
			this.prefix = activityId + "#";
			File file = new File(folder, "store.json");
			this.values = file.exists() ? Json.fromJson(Files.readString(file.toPath()), new TypeToken<LinkedHashMap<String, String>>() {
			}.getType()) : new LinkedHashMap<>();
		}

		public <T> T get(String key, Class<T> type) {
			return get(key, (Type) type);
		}

		@SuppressWarnings("unchecked")
		public synchronized <T> T get(String key, Type type) {
			String value = values.get(bare(key));
			if (value == null) return null;
			Method from = from(type);
			try {
				return from == null ? Json.fromJson(value, type) : (T) from.invoke(null, (Object) value.stripTrailing().split("\t"));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}

		public synchronized void put(String key, Object value) {
			values.put(bare(key), from(value.getClass()) == null ? Json.toJson(value) : value.toString());
			save();
		}

		public synchronized void remove(String key) {
			values.remove(bare(key));
			save();
		}

		public synchronized Stream<String> keys() {
			return List.copyOf(values.keySet()).stream();
		}

		public File workingDirectory() {
			folder.mkdirs();
			return folder;
		}

		private String bare(String key) {
			return key.startsWith(prefix) ? key.substring(prefix.length()) : key;
		}

		private static Method from(Type type) {
			try {
				return type instanceof Class<?> c ? c.getMethod("from", String[].class) : null;
			} catch (NoSuchMethodException e) {
				return null;
			}
		}

		private void save() {
			try {
				folder.mkdirs();
				Files.writeString(new File(folder, "store.json").toPath(), Json.toJson(values));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	class System {
		private static final double MB = 1024 * 1024;
		private final SystemInfo info = new SystemInfo();

		public OperatingSystem operatingSystem() {
			return new OperatingSystem();
		}

		public Ram ram() {
			return new Ram((long) (info.getHardware().getMemory().getTotal() / MB));
		}

		public record Ram(long capacityMB) {
		}

		/**
		 * Percentages of RAM, disk and CPU (CPU over one second, usageSystem its kernel share), counts of open files
		 * and threads, the CPU temperature and the MB received and sent since boot.
		 */
		public record Measurements(double usageRAM, double usageHDD, double usageCPU, double usageSystem, double usageFiles,
								   double usageThreads, double temperatureKernel, double dataReceived, double dataSent) {
		}

		public class OperatingSystem {

			public String name() {
				return java.lang.System.getProperty("os.name");
			}

			public List<OSProcess> processes() {
				return info.getOperatingSystem().getProcesses().stream().map(OSProcess::new).toList();
			}

			public ProcessRunner processRunner() {
				return new ProcessRunner();
			}

			public Measurements measurements() throws InterruptedException {
				HardwareAbstractionLayer hal = info.getHardware();
				CentralProcessor cpu = hal.getProcessor();
				long[] before = cpu.getSystemCpuLoadTicks();
				Thread.sleep(1000);
				long[] after = cpu.getSystemCpuLoadTicks();
				double ticks = 0;
				for (int i = 0; i < after.length; i++) ticks += after[i] - before[i];
				int system = CentralProcessor.TickType.SYSTEM.getIndex();
				GlobalMemory memory = hal.getMemory();
				FileSystem fileSystem = info.getOperatingSystem().getFileSystem();
				double space = 0, free = 0, received = 0, sent = 0;
				for (OSFileStore store : fileSystem.getFileStores(true)) {
					space += store.getTotalSpace();
					free += store.getUsableSpace();
				}
				for (NetworkIF network : hal.getNetworkIFs()) {
					received += network.getBytesRecv();
					sent += network.getBytesSent();
				}
				return new Measurements(100.0 * (memory.getTotal() - memory.getAvailable()) / memory.getTotal(),
						space == 0 ? 0 : 100 * (space - free) / space,
						100 * cpu.getSystemCpuLoadBetweenTicks(before),
						ticks == 0 ? 0 : 100 * (after[system] - before[system]) / ticks,
						fileSystem.getOpenFileDescriptors(), info.getOperatingSystem().getThreadCount(),
						hal.getSensors().getCpuTemperature(), received / MB, sent / MB);
			}
		}

		public static class ProcessRunner {
			public String execute(String[] command) throws IOException, InterruptedException {
				Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
				String output = new String(process.getInputStream().readAllBytes());
				process.waitFor();
				return output;
			}
		}

		public static class OSProcess {
			private static final Pattern SERVICE = Pattern.compile("system\\.slice/(?:.*/)?([^/\\n]+)\\.service");
			private final oshi.software.os.OSProcess process;

			OSProcess(oshi.software.os.OSProcess process) {
				this.process = process;
			}

			public int processID() {
				return process.getProcessID();
			}

			public String name() {
				return process.getName();
			}

			/**
			 * Kernel threads and processes of system accounts (uid 1-999).
			 */
			public boolean isOSProcess() {
				return process.getProcessID() == 2 || process.getParentProcessID() == 2 || process.getUserID().matches("[1-9]\\d{0,2}");
			}

			public boolean isSystemService() {
				return systemServiceName() != null;
			}

			/**
			 * The systemd unit the process runs in, read from its cgroup, or the unit whose pid file the systemctl stand-in
			 * keeps in $ETC_DIRECTORY/systemd/stub-state (default /etc) holds its pid; null when it is not a service.
			 */
			public String systemServiceName() {
				try {
					Matcher matcher = SERVICE.matcher(Files.readString(Path.of("/proc", String.valueOf(processID()), "cgroup")));
					if (matcher.find()) return matcher.group(1);
				} catch (IOException ignored) {
				}
				File[] pids = new File(Objects.requireNonNullElse(java.lang.System.getenv("ETC_DIRECTORY"), "/etc"), "systemd/stub-state").listFiles((d, n) -> n.endsWith(".pid"));
				return pids == null ? null : Stream.of(pids).filter(f -> String.valueOf(processID()).equals(read(f))).map(f -> f.getName().replaceFirst("\\.pid$", "")).findFirst().orElse(null);
			}

			private static String read(File file) {
				try {
					return Files.readString(file.toPath()).trim();
				} catch (IOException e) {
					return null;
				}
			}

			public long startTime() {
				return process.getStartTime();
			}

			public String user() {
				return process.getUser();
			}

			public String commandLine() {
				return process.getCommandLine();
			}

			public oshi.software.os.OSProcess.State state() {
				return process.getState();
			}

			public long bytesRead() {
				return process.getBytesRead();
			}

			public long bytesWritten() {
				return process.getBytesWritten();
			}

			public long residentSetSize() {
				return process.getResidentSetSize();
			}

			public long kernelTime() {
				return process.getKernelTime();
			}

			public long userTime() {
				return process.getUserTime();
			}

			public long upTime() {
				return process.getUpTime();
			}

			public long threadCount() {
				return process.getThreadCount();
			}

			public long openFiles() {
				return process.getOpenFiles();
			}
		}
	}
}
