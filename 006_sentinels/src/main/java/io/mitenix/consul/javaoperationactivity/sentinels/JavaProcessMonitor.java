/*
 * Finds the Java processes on the local host and turns each one into an ApplicationJavaAssertion.
 * JMX local connector URLs come from two sources: the ones JMXClient already knows, and the ones
 * obtained by attaching to each given OS process. Each URL is connected to, and its memory and
 * runtime MXBeans are read. Maven-style coordinates come from the manifest or pom.properties of
 * the first classpath entry. Results are reduced to one per pid.
 */
package io.mitenix.consul.javaoperationactivity.sentinels;

import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.URL;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JavaProcessMonitor {

	private final String observer;
	private final String hostName;
	private final List<? extends Activity.System.OSProcess> javaProcesses;

	public JavaProcessMonitor(String observer, String hostName, List<? extends Activity.System.OSProcess> javaProcesses) {
		this.observer = observer;
		this.hostName = hostName;
		this.javaProcesses = javaProcesses;
	}

	public List<ApplicationJavaAssertion> extractInfo() {
		// Failed connections become null and are filtered out before the distinct step. Because
		// pid falls back to 0, all processes whose pid could not be read share key 0, and only the
		// first of them survives. The ArrayList copy makes the unmodifiable toList() result
		// mutable.
		return new ArrayList<>(urls().stream().map(this::extractInfoOfApp).filter(Objects::nonNull).filter(distinctByKey(p -> p.pids().get(0))).toList());
	}

	private Collection<String> urls() {
		final String CONNECTOR_ADDRESS = "com.sun.management.jmxremote.localConnectorAddress";
		// The HashSet merges a URL that both sources report.
		final Collection<String> urls = new HashSet<>(JMXClient.allJMXLocalURLs().values());
		urls.addAll(this.javaProcesses.stream().map(p -> {
			try {
				// If attaching fails, the result is null and the nonNull filter drops it. The
				// finally block detaches even when starting the agent or reading properties
				// throws.
				VirtualMachine vm = VirtualMachine.attach(String.valueOf(p.processID()));
				try {
					// Starting the agent makes the target publish its local connector address,
					// which is then read from the agent properties.
					vm.startLocalManagementAgent();
					return vm.getAgentProperties().getProperty(CONNECTOR_ADDRESS);
				} finally {
					vm.detach();
				}
			} catch (AttachNotSupportedException | IOException e) {
				return null;
			}
		}).filter(Objects::nonNull).toList());
		return urls;
	}

	/**
	 * Each returned predicate keeps its own map and accepts only the first element for each key.
	 * ConcurrentHashMap rejects null keys, so a null key makes putIfAbsent throw.
	 */
	public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
		Map<Object, Boolean> map = new ConcurrentHashMap<>();
		return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
	}

	private ApplicationJavaAssertion extractInfoOfApp(final String url) {
		// Try-with-resources closes the connection. An IOException is logged and yields null.
		try (final JMXClient.JMXConnection connection = new JMXClient(url).connect()) {
			return createJavaApp(connection);
		} catch (IOException e) {
			Logger.error(e.getMessage());
			return null;
		}
	}

	private ApplicationJavaAssertion createJavaApp(JMXClient.JMXConnection connection) {
		final MemoryMXBean memory = connection.mBean(MemoryMXBean.class, ManagementFactory.getMemoryMXBean().getObjectName());
		RuntimeMXBean runtime = connection.mBean(RuntimeMXBean.class, ManagementFactory.getRuntimeMXBean().getObjectName());
		// An empty classpath string still splits into one empty entry, so the list is never empty
		// here. Its first entry is treated as the main artifact.
		final List<String> classpath = Arrays.asList(runtime.getClassPath().split(File.pathSeparator));
		return fill(memory, runtime, classpath, coors(classpath));
	}

	private ApplicationJavaAssertion fill(MemoryMXBean memory, RuntimeMXBean runtime, List<String> classpath, Coors coors) {
		// For example, host "h1" with Coors("org.x","app","2.0") gives the id "h1.org.x:app".
		return fill(memory, runtime, classpath, coors, hostName + "." + coors.name());
	}

	private ApplicationJavaAssertion fill(MemoryMXBean memory, RuntimeMXBean runtime, List<String> classpath, Coors coors, String id) {
		// Heap sizes are converted from bytes to MiB by integer division, so 536870912 becomes
		// 512. An undefined max of -1 becomes 0.
		return new ApplicationJavaAssertion(
				observer.equals(id) ? observer : observer + "." + id,
				id)
				.maxMemory((int) (memory.getHeapMemoryUsage().getMax() / (1024 * 1024)))
				.minMemory((int) (memory.getHeapMemoryUsage().getInit() / (1024 * 1024)))
				.version(coors.version)
				.groupId(coors.groupId)
				.artifactId(coors.artifactId)
				.classpath(classpath)
				.jvmParameter(runtime.getInputArguments())
				.mainArtifact(classpath.isEmpty() ? null : new File(classpath.get(0)).getName())
				.jvmVersion(runtime.getVmVersion())
				.name(coors.name())
				.startingTime(Instant.ofEpochMilli(runtime.getStartTime()))
				.pids(List.of(pid(runtime)))
				.label(coors.name())
				.container(hostName)
				.observer(observer);
	}

	private static Coors coors(final List<String> classpath) {
		// Blank coordinates give the name ":".
		if (classpath.isEmpty()) return new Coors("", "", "");
		File mainArtifact = new File(classpath.get(0));
		try {
			// If the entry is a directory or lacks a manifest, opening the stream throws
			// IOException, which leads to the fallback at the end of the method.
			URL url = new URL("jar:file:" + mainArtifact.getAbsolutePath() + "!/META-INF/MANIFEST.MF");
			final Manifest manifest;
			try (InputStream inputStream = url.openStream()) {
				manifest = new Manifest(inputStream);
			}
			final Attributes attributes = manifest.getMainAttributes();
			if (attributes.getValue("Package") == null || attributes.getValue("Implementation-Title") == null || attributes.getValue("Implementation-Version") == null) {
				// Manifest is incomplete: fall back to Maven's pom.properties inside the jar
				try (JarFile jarFile = new JarFile(mainArtifact)) {
					// The first pom.properties in jar order wins. If there is none, the title and
					// version from the manifest are used with an empty group, and either value may
					// be null.
					JarEntry jarEntry = jarFile.stream().filter(e -> e.getName().endsWith("/pom.properties")).findFirst().orElse(null);
					if (jarEntry != null) {
						PropertyResourceBundle bundle = new PropertyResourceBundle(jarFile.getInputStream(jarEntry));
						return new Coors(bundle.getString("groupId"), bundle.getString("artifactId"), bundle.getString("version"));
					}
				}
				return new Coors("", attributes.getValue("Implementation-Title"), attributes.getValue("Implementation-Version"));
			} else
				return new Coors(attributes.getValue("Package"), attributes.getValue("Implementation-Title"), attributes.getValue("Implementation-Version"));
		} catch (IOException e) {
			Logger.error(e);
		}
		// This line is reached only after an IOException. For example, "/opt/app.jar" gives
		// Coors("", "app", "1.0.0"). Every ".jar" in the name is removed, not only the suffix.
		return new Coors("", mainArtifact.getName().replace(".jar", ""), "1.0.0");
	}

	public record Coors(String groupId, String artifactId, String version) {
		public String name() {
			return groupId + ":" + artifactId;
		}
	}

	private static int pid(RuntimeMXBean runtime) {
		try {
			// The long pid is narrowed to int. Any Throwable from the remote call yields 0.
			return (int) runtime.getPid();
		} catch (Throwable e) {
			return 0;
		}
	}

}
