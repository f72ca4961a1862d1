/*
 * Discovers the JVMs on the host, connects to each over JMX and describes it as an
 * ApplicationJavaAssertion with heap limits, classpath, group/artifact/version coordinates, pid
 * and JMX port. connections gathers connector addresses from a local scan and from attaching to
 * each java process. When attaching fails it falls back to a host-and-port chain taken from the
 * command line. extractInfo and pids open one connection per address. The JVM running this code is
 * described from its own platform MBeans; extractInfo excludes it and pids adds it.
 */
package io.mitenix.consul.monitoringactivity.actions;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.utils.JMXConnection;
import io.mitenix.consul.framework.utils.Utils;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.JMX;
import javax.management.MBeanServer;

public class JavaProcessMonitor {

	private final String observer;
	private final String hostName;
	private final ApplicationJavaAssertion consulInfo;
	private final Activity.System system;

	public JavaProcessMonitor(Activity.Context context, String hostName) {
		this.system = context.system();
		this.observer = context.observer();
		this.hostName = hostName;
		this.consulInfo = consulApplicationInfo();
	}

	public List<ApplicationJavaAssertion> extractInfo(String host, List<? extends Activity.System.OSProcess> javaProcesses) {
		return new ArrayList<>(connections(host, javaProcesses)
				.filter(Objects::nonNull)
				.map(this::extractInfoOfApp)
				.filter(Objects::nonNull)
				.filter(a -> !a.pids().contains(consulInfo.pids().get(0)))
				.filter(distinctByKey(p -> p.pids().get(0)))
				.toList());
	}

	public Map<Integer, Utils.Coors> pids(String host, List<? extends Activity.System.OSProcess> javaProcesses) {
		final ApplicationJavaAssertion consulInfo = consulApplicationInfo();
		final Map<Integer, Utils.Coors> map = new HashMap<>(connections(host, javaProcesses)
				.map(this::pidAndCoors)
				.filter(entry -> Objects.nonNull(entry) && entry.getValue() != null)
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (p1, p2) -> p2)));
		// This JVM's entry is written last, so it replaces any entry found for the same pid; among
		// other duplicate pids the later entry wins.
		map.put(consulInfo.pids().get(0), new Utils.Coors(consulInfo.groupId(), consulInfo.artifactId(), consulInfo.version()));
		return map;
	}

	private Stream<String> connections(String host, List<? extends Activity.System.OSProcess> javaProcesses) {
		final String LOCAL_CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
		// Addresses from the scan and from the attach step are merged in a set, so a URL found by
		// both is used once.
		final Set<String> urls = new HashSet<>(JMXClient.asyncAllJMXLocalURLs(20).values());
		List<String> urlsOfJavaProcesses = javaProcesses.stream().map(p -> {
			try {
				// Attaching starts the local management agent and reads its connector address; the
				// property can be null, which the final filter removes.
				VirtualMachine vm = VirtualMachine.attach(String.valueOf(p.processID()));
				vm.startLocalManagementAgent();
				Properties props = vm.getAgentProperties();
				vm.detach();
				return props.getProperty(LOCAL_CONNECTOR_ADDRESS);
			} catch (AttachNotSupportedException | IOException | InternalError e) {
				return tryRemoteConnection(host, p);
			}
		}).toList();
		urls.addAll(urlsOfJavaProcesses);
		return urls.stream().filter(Objects::nonNull);
	}

	// Falls back to the JMX port given as a -D property on the process command line
	private String tryRemoteConnection(String host, Activity.System.OSProcess p) {
		Map<String, String> vmArgs = extractVMArgs(p.commandLine());
		if (vmArgs.containsKey("com.sun.management.jmxremote.port"))
			return host + "\0\0" + vmArgs.get("com.sun.management.jmxremote.port");
		return null;
	}

	public static Map<String, String> extractVMArgs(String commandLine) {
		Map<String, String> vmProperties = new HashMap<>();
		// Matches -Dkey=value pairs whose value runs to the next whitespace or hyphen:
		// "-Dcom.sun.management.jmxremote.port=9010 -Xmx1g" gives
		// {com.sun.management.jmxremote.port=9010}, while -Dx=a-b stores x=a.
		Pattern pattern = Pattern.compile("-D(\\S+)=([^\\s-]+)");
		Matcher matcher = pattern.matcher(commandLine);

		while (matcher.find()) {
			String key = matcher.group(1);
			String value = matcher.group(2);
			vmProperties.put(key, value);
		}
		return vmProperties;
	}

	public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
		// The predicate keeps its own seen-set, so the first element per key passes and later ones
		// fail; each stream needs a fresh predicate.
		Map<Object, Boolean> map = new ConcurrentHashMap<>();
		return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

	private Map.Entry<Integer, Utils.Coors> pidAndCoors(String chain) {
		try (JMXConnection connection = JMXConnection.connection(system, chain)) {
			final RuntimeMXBean runtime = connection.get().mBean(RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean().getObjectName());
			// The pid comes from the remote RuntimeMXBean and the coordinates from its classpath;
			// an IOException is logged and yields null, which pids filters out.
			return new AbstractMap.SimpleEntry<>((int) runtime.getPid(), coors(runtime));
		} catch (IOException e) {
			Logger.error(e.getMessage());
			return null;
		}
	}

	private Utils.Coors coors(RuntimeMXBean runtime) {
		return coors(Arrays.asList(runtime.getClassPath().split(File.pathSeparator)));
	}

	private ApplicationJavaAssertion extractInfoOfApp(String chain) {
		try (JMXConnection connection = JMXConnection.connection(system, chain)) {
			return createJavaApp(connection.get());
		} catch (IOException e) {
			return null;
		}
	}

	public ApplicationJavaAssertion consulApplicationInfo() {
		final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		MemoryMXBean memoryMXBean = JMX.newMXBeanProxy(server, ManagementFactory.getMemoryMXBean().getObjectName(), MemoryMXBean.class, true);
		RuntimeMXBean runtimeMXBean = JMX.newMXBeanProxy(server, ManagementFactory.getRuntimeMXBean().getObjectName(), RuntimeMXBean.class, true);
		// This JVM's coordinates are fixed rather than read from the classpath, and observer is
		// passed as the id, so its assertion id equals observer.
		Utils.Coors coors = new Utils.Coors("io.mitenix.consul", "container", Utils.currentVersion());
		return fill(memoryMXBean, runtimeMXBean, Arrays.asList(runtimeMXBean.getClassPath().split(File.pathSeparator)), coors, observer);
	}


	private ApplicationJavaAssertion createJavaApp(JMXClient.JMXConnection connection) {
		MemoryMXBean memory = connection.mBean(MemoryMXBean.class, ManagementFactory.getMemoryMXBean().getObjectName());
		RuntimeMXBean runtime = connection.mBean(RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean().getObjectName());
		List<String> classpath = Arrays.asList(runtime.getClassPath().split(File.pathSeparator));
		final Utils.Coors coors = coors(classpath);
		// Only a null from Utils.coors reaches here, since the empty-classpath cases return blank
		// coordinates; such JVMs are skipped.
		if (coors == null) return null;
		return fill(memory, runtime, classpath, coors);
	}

	private ApplicationJavaAssertion fill(MemoryMXBean memory, RuntimeMXBean runtime, List<String> classpath, Utils.Coors coors) {
		return fill(memory, runtime, classpath, coors, this.hostName + "." + coors.name());
	}

	private ApplicationJavaAssertion fill(MemoryMXBean memory, RuntimeMXBean runtime, List<String> classpath, Utils.Coors coors, String id) {
		final File mainArtifact = mainArtifact(classpath);
		// An id equal to observer is used unchanged, otherwise observer is prefixed, so this JVM
		// is observer while others become observer.hostName.name.
		final ApplicationJavaAssertion assertion = new ApplicationJavaAssertion(observer.equals(id) ? observer : observer + "." + id, id)
				.maxMemory((int) (memory.getHeapMemoryUsage().getMax() / 1048576))
				.minMemory((int) (memory.getHeapMemoryUsage().getInit() / 1048576))
				.version(coors.version())
				.groupId(coors.groupId())
				.artifactId(coors.artifactId())
				.classpath(classpath)
				.jvmParameter(runtime.getInputArguments())
				.mainArtifact(mainArtifact == null ? null : mainArtifact.getName())
				.jvmVersion(runtime.getVmVersion())
				.name(coors.name())
				.startingTime(Instant.now().minus(runtime.getUptime(), ChronoUnit.MILLIS))
				.pids(List.of(pid(runtime)))
				.label(coors.name())
				.container(hostName)
				.observer(observer);
		// The JMX port is read from the JVM's own input arguments, e.g.
		// -Dcom.sun.management.jmxremote.port=9010 gives 9010; without that argument no port is
		// set.
		final Integer jmxPort = runtime.getInputArguments().stream()
				.filter(a -> a.startsWith("-Dcom.sun.management.jmxremote.port="))
				.findFirst()
				.map(p -> Integer.parseInt(p.split("=")[1]))
				.orElse(null);
		if (jmxPort != null) assertion.jmxPort(jmxPort);
		return assertion;
	}

	private Utils.Coors coors(List<String> classpath) {
		if (classpath.isEmpty()) return new Utils.Coors("", "" ,"");
		final File mainArtifact = mainArtifact(classpath);
		if (mainArtifact == null) return new Utils.Coors("", "", "");
		return Utils.coors(system, mainArtifact);
	}

	private static File mainArtifact(List<String> classpath) {
		// The main artifact is the first classpath entry not named wrapper.jar, e.g. [wrapper.jar,
		// lib/app.jar] gives app.jar; null when no such entry exists.
		return classpath.stream().map(File::new).filter(f -> !f.getName().equals("wrapper.jar")).findFirst().orElse(null);
	}


	private static int pid(RuntimeMXBean runtime) {
		try {
			return (int) runtime.getPid();
		} catch (Throwable e) {
			// Returns 0 when the pid cannot be read; ApplicationAssertionCollector drops apps with
			// pid 0.
			return 0;
		}
	}
}
