/*
 * Lays out a box home on disk, then runs the box's Main in a child JVM on it, alongside static
 * helpers for jars, repositories, brokers and in-process boxes. The constructor does the layout:
 * it wipes home, creates the etc folders, builds the sleeper jar and saves the process to the
 * store. start() then launches the JVM and blocks until it answers, halt() ends it, and stop()
 * first stops the sleeper's systemd unit.
 */
package io.mitenix.consul.box;

import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.consul.model.Process;
import io.mitenix.magritte.framework.stores.FileSystemStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

// A box in its own JVM (port 15000, JMX on jmxPort) whose home holds one deployed, stopped process "sleeper"
// (a jar built here, parameter greeting=hello); host commands are the stand-ins of stubs/bin. Also used by 003, 004 and 005,
// with the helpers for a box in the test's JVM on an embedded datahub.
public class TestBox {
	public final File home, etc;
	/**
	 * Both ports are chosen once per instance, so a restart of the same box reuses them.
	 */
	public final int jmxPort = freePort(), debugPort = freePort();
	private java.lang.Process box;

	public TestBox(File home) throws Exception {
		this.home = home.getAbsoluteFile();
		FileUtils.deleteQuietly(home);
		this.etc = etc(new File(this.home, "etc"));
		File jar = jar(new File(this.home, "applications/Sleeper/sleeper.jar"), Sleeper.class);
		// The store is written before any box runs, so the box finds this process when it loads
		// its graph.
		Process process = ConsulGraph.load(new FileSystemStore(new File(this.home, "store")), new String[0]).create("processes").process("sleeper", null, freePort());
		process.create().artifact("io.test", "Sleeper", "1.0");
		process.create().parameter("greeting", "hello");
		process.deployed(true).status(Process.Status.Stopped).debugPort(debugPort).runFile(jar.getAbsolutePath()).save$();
	}

	/** 003 holds its own copy of schemas.ProcessStatus: the box runs without it */
	public TestBox start() throws Exception {
		// Port 15000 is fixed, so start first waits until nothing answers there, that is until a
		// previous box has let go of it; call returns "" when the connection fails.
		await(() -> call("GET", "/processes").isEmpty());
		String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).filter(e -> !e.contains("003_box")).collect(Collectors.joining(File.pathSeparator));
		// Remote JMX on jmxPort without authentication or SSL lets a test connect over RMI.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcom.sun.management.jmxremote.port=" + jmxPort,
				"-Dcom.sun.management.jmxremote.authenticate=false", "-Dcom.sun.management.jmxremote.ssl=false", "-cp", classpath, Main.class.getName(),
				"home=" + home, "etc_directory=" + etc);
		environment(builder);
		box = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "box.log"))).start();
		await(() -> call("GET", "/processes").startsWith("200"));
		return this;
	}

	public void halt() throws Exception {
		box.destroy();
		box.waitFor(15, TimeUnit.SECONDS);
	}

	public void stop() throws Exception {
		// The unit is stopped through systemctl with the same PATH and ETC_DIRECTORY the box got,
		// before the box JVM itself is halted.
		environment(new ProcessBuilder("systemctl", "stop", System.getProperty("user.name") + "-sleeper")).start().waitFor(15, TimeUnit.SECONDS);
		halt();
	}

	/** "<status code> <body>", or "" when nothing answers */
	public static String call(String method, String path) {
		try {
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:15000" + path))
					.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
			// A listing answers for example 200 ["sleeper"], with the status code and body joined
			// by one space.
			return response.statusCode() + " " + response.body();
		} catch (Exception e) {
			return "";
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Checks up to 300 times 100 ms apart, about 30 seconds, then asserts once more so a
		// condition still false fails the test.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	public static int freePort() {
		// Binding port 0 lets the OS pick a free port; the socket closes on return so the caller
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The folders under etc the box writes units, rsyslog rules, sudoers and post-actions to */
	public static File etc(File etc) {
		for (String d : List.of("systemd/system", "rsyslog.d", "sudoers.d", "dnf/plugins/post-transaction-actions.d")) new File(etc, d).mkdirs();
		return etc;
	}

	/** A jar of the classes, run by the first */
	public static File jar(File file, Class<?>... classes) throws IOException {
		file.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// Main-Class is the first class, so classes must not be empty.
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, classes[0].getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest)) {
			for (Class<?> type : classes) {
				// Binary names keep $ for nested classes: TestBox.Sleeper becomes
				// io/mitenix/consul/box/TestBox$Sleeper.class, read back from this JVM's
				// classpath.
				String entry = type.getName().replace('.', '/') + ".class";
				out.putNextEntry(new JarEntry(entry));
				out.write(type.getResourceAsStream("/" + entry).readAllBytes());
			}
		}
		return file;
	}

	/** io.test:<artifact>:1.0, its jar and pom, in a Maven repository */
	public static void publish(File repository, String artifact, String dependencies, Class<?>... classes) throws IOException {
		// Maven layout: group io.test becomes the folders io/test, then artifact and version,
		// holding <artifact>-1.0.jar and <artifact>-1.0.pom.
		File directory = new File(repository, "io/test/" + artifact + "/1.0");
		jar(new File(directory, artifact + "-1.0.jar"), classes);
		// dependencies is spliced in as is, so it must be a well-formed <dependencies> element or
		// empty.
		Files.writeString(new File(directory, artifact + "-1.0.pom").toPath(), "<project><modelVersion>4.0.0</modelVersion><groupId>io.test</groupId><artifactId>" + artifact +
				"</artifactId><version>1.0</version>" + dependencies + "</project>");
	}

	/** An embedded broker on a free port, stopped with the JVM; its url */
	public static String datahub() throws Exception {
		String url = "tcp://localhost:" + freePort();
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		return url;
	}

	/** A box in this JVM on that datahub, its units under ETC_DIRECTORY */
	public static ConsulBox box(File home, String datahub) {
		String[] args = {"home=" + home, "datahub_url=" + datahub, "etc_directory=" + etc(new File(System.getenv("ETC_DIRECTORY"))).getAbsolutePath(),
				"applications_workspace=" + home + "/workspace", "local_repository_directory=" + home + "/m2"};
		return (ConsulBox) new ConsulBox(new ConsulConfiguration(args)).put(ConsulGraph.load(new FileSystemStore(new File(home, "store")), new String[0])).start();
	}

	private ProcessBuilder environment(ProcessBuilder builder) {
		// ../stubs/bin is resolved against the working directory and put first on PATH, so
		// commands the box runs by name resolve there before the system's.
		builder.environment().put("PATH", new File("../stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().put("ETC_DIRECTORY", etc.getPath());
		return builder;
	}

	public static class Sleeper {
		public static void main(String[] args) throws InterruptedException {
			// Sleeps until killed, so the process stays running until stopped from outside.
			Thread.sleep(Long.MAX_VALUE);
		}
	}
}
