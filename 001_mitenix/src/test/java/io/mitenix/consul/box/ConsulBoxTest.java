package io.mitenix.consul.box;

import io.mitenix.consul.box.jmx.JmxMBean;
import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.consul.model.Process;
import io.mitenix.magritte.framework.stores.FileSystemStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

// Runs with stubs/bin first on PATH and ETC_DIRECTORY set (see the pom). Port 15000 is the box's own.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulBoxTest {
	static final File home = new File("target/box"), etc = new File(System.getenv("ETC_DIRECTORY"));
	static final String unit = System.getProperty("user.name") + "-ticker";
	static final List<String> events = new CopyOnWriteArrayList<>();
	static BrokerService broker;

	@Test
	@Order(1)
	void stopsOnSigtermAndStartsWithoutDatahub() throws Exception {
		File log = new File("target/box-stop.log");
		java.lang.Process box = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), "home=target/box-stop").redirectErrorStream(true).redirectOutput(log).start();
		await(() -> get("/processes").equals("[]"));
		box.destroy();
		assertTrue(box.waitFor(15, TimeUnit.SECONDS));
		assertEquals(143, box.exitValue());
		assertFalse(Files.readString(log.toPath()).contains("Exception"));
	}

	@Test
	@Order(2)
	void startsAnswersRestAndJmxAndNotifiesTheDatahub() throws Exception {
		FileUtils.deleteQuietly(home);
		FileUtils.deleteQuietly(etc);
		for (String d : List.of("systemd/system", "rsyslog.d", "sudoers.d", "dnf/plugins/post-transaction-actions.d")) new File(etc, d).mkdirs();
		storeTicker();
		Main.main(new String[]{"home=" + home.getAbsolutePath(), "datahub_url=" + startDatahub(), "etc_directory=" + etc.getAbsolutePath()});
		assertEquals("[\"ticker\"]", get("/processes"));
		assertTrue(JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("io.mitenix.consul.box.jmx:type=Jmx"), JmxMBean.class).help().get(0).contains("changeProcessState"));
		for (String event : List.of("[ServerBoot]", "[ServerInfo]", "[ServerStatus]")) await(() -> events.stream().anyMatch(e -> e.startsWith(event)));
	}

	@Test
	@Order(3)
	void launchesAStoredProcessThroughItsUnitAndPublishesItsLogAndStatus() throws Exception {
		await(() -> events.stream().anyMatch(e -> e.startsWith("[ProcessLog]") && e.contains("id:ticker") && e.contains("tick 0")));
		assertTrue(Files.readString(new File(etc, "systemd/system/" + unit + ".service").toPath()).contains("-jar ticker.jar"));
		assertTrue(new File(etc, "rsyslog.d/" + unit + ".conf").exists());
		assertTrue(new File(etc, "dnf/plugins/post-transaction-actions.d/" + unit + ".action").exists());
		assertTrue(Files.readString(new File(home, "store/Ticker.log").toPath()).contains("tick 0"));
		await(() -> events.stream().anyMatch(e -> e.startsWith("[ProcessStatus]") && e.contains("id:ticker") && e.contains("running:true")));
	}

	@AfterAll
	static void stop() throws Exception {
		new ProcessBuilder("systemctl", "stop", unit).start().waitFor(15, TimeUnit.SECONDS);
		if (broker != null) broker.stop();
	}

	private static void storeTicker() throws Exception {
		File jar = new File(home, "applications/Ticker/ticker.jar");
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Ticker.class.getName());
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			String entry = Ticker.class.getName().replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(entry));
			out.write(Ticker.class.getResourceAsStream("/" + entry).readAllBytes());
		}
		Process process = ConsulGraph.load(new FileSystemStore(new File(home, "store")), new String[0]).create("processes").process("ticker", null, 0);
		process.create().artifact("io.test", "Ticker", "1.0");
		process.deployed(true).status(Process.Status.Running).runFile(jar.getAbsolutePath()).save$();
	}

	private static String startDatahub() throws Exception {
		String url;
		try (ServerSocket socket = new ServerSocket(0)) {
			url = "tcp://localhost:" + socket.getLocalPort();
		}
		broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createTopic("consul.>")).setMessageListener(m -> {
			try {
				events.add(((TextMessage) m).getText());
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		});
		return url;
	}

	private static String get(String path) {
		try {
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:15000" + path)).build(), HttpResponse.BodyHandlers.ofString()).body();
		} catch (Exception e) {
			return "";
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	public static class Ticker {
		public static void main(String[] args) throws InterruptedException {
			for (int i = 0; ; i++) {
				System.out.println("tick " + i);
				Thread.sleep(500);
			}
		}
	}
}
