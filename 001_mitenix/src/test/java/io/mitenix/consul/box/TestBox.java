package io.mitenix.consul.box;

import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.consul.model.Process;
import io.mitenix.magritte.framework.stores.FileSystemStore;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

// A box in its own JVM (port 15000, JMX on jmxPort) whose home holds one deployed, stopped process "sleeper"
// (a jar built here, parameter greeting=hello); host commands are the stand-ins of stubs/bin. Also used by 003 and 005.
public class TestBox {
	public final File home, etc;
	public final int jmxPort = freePort(), debugPort = freePort();
	private java.lang.Process box;

	public TestBox(File home) throws Exception {
		this.home = home.getAbsoluteFile();
		this.etc = new File(this.home, "etc");
		FileUtils.deleteQuietly(home);
		for (String d : List.of("systemd/system", "rsyslog.d", "sudoers.d", "dnf/plugins/post-transaction-actions.d")) new File(etc, d).mkdirs();
		File jar = new File(this.home, "applications/Sleeper/sleeper.jar");
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			String entry = Sleeper.class.getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(entry));
			out.write(Sleeper.class.getResourceAsStream("/" + entry).readAllBytes());
		}
		Process process = ConsulGraph.load(new FileSystemStore(new File(this.home, "store")), new String[0]).create("processes").process("sleeper", null, freePort());
		process.create().artifact("io.test", "Sleeper", "1.0");
		process.create().parameter("greeting", "hello");
		process.deployed(true).status(Process.Status.Stopped).debugPort(debugPort).runFile(jar.getAbsolutePath()).save$();
	}

	// 003 holds its own copy of schemas.ProcessStatus: the box runs without it
	public TestBox start() throws Exception {
		await(() -> call("GET", "/processes").isEmpty());
		String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator)).filter(e -> !e.contains("003_box")).collect(Collectors.joining(File.pathSeparator));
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
		environment(new ProcessBuilder("systemctl", "stop", System.getProperty("user.name") + "-sleeper")).start().waitFor(15, TimeUnit.SECONDS);
		halt();
	}

	// "<status code> <body>", or "" when nothing answers
	public static String call(String method, String path) {
		try {
			HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:15000" + path))
					.method(method, HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
			return response.statusCode() + " " + response.body();
		} catch (Exception e) {
			return "";
		}
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private ProcessBuilder environment(ProcessBuilder builder) {
		builder.environment().put("PATH", new File("../stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		builder.environment().put("ETC_DIRECTORY", etc.getPath());
		return builder;
	}

	public static class Sleeper {
		public static void main(String[] args) throws InterruptedException {
			Thread.sleep(Long.MAX_VALUE);
		}
	}
}
