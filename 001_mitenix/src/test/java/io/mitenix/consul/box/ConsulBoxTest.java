/*
 * Runs the box's Main end to end in three ordered tests. The first uses a child JVM without a
 * datahub to check REST and a clean exit on SIGTERM. The second runs Main in this JVM with an
 * embedded broker whose topic messages are collected, and the third checks that the stored pinger
 * process was launched. Tests 2 and 3 share the static events list and the home written before
 * Main starts, so they must run in that order.
 */
package io.mitenix.consul.box;

import io.mitenix.consul.box.jmx.JmxMBean;
import io.mitenix.consul.box.service.Pinger;
import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.consul.model.Process;
import io.mitenix.magritte.framework.stores.FileSystemStore;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static io.mitenix.consul.box.TestBox.await;
import static io.mitenix.consul.box.TestBox.call;
import static org.junit.jupiter.api.Assertions.*;

// Runs with stubs/bin first on PATH and ETC_DIRECTORY set (see the pom). Port 15000 is the box's own.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulBoxTest {
	/**
	 * ETC_DIRECTORY must be set, or new File(null) throws and the class fails to initialize.
	 */
	static final File home = new File("target/box"), etc = new File(System.getenv("ETC_DIRECTORY"));
	/**
	 * Name of the systemd unit the box makes for pinger, prefixed with the user running the tests.
	 */
	static final String unit = System.getProperty("user.name") + "-pinger";
	/**
	 * Copy-on-write because the JMS listener thread adds while the test thread streams over the
	 * list.
	 */
	static final List<String> events = new CopyOnWriteArrayList<>();

	@Test
	@Order(1)
	void stopsOnSigtermAndStartsWithoutDatahub() throws Exception {
		File log = new File("target/box-stop.log");
		java.lang.Process box = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				Main.class.getName(), "home=target/box-stop").redirectErrorStream(true).redirectOutput(log).start();
		await(() -> call("GET", "/processes").equals("200 []"));
		box.destroy();
		// On Unix destroy() sends SIGTERM, and 143 is 128 + 15, the exit status of a JVM ended by
		// that signal.
		assertTrue(box.waitFor(15, TimeUnit.SECONDS));
		assertEquals(143, box.exitValue());
		assertFalse(Files.readString(log.toPath()).contains("Exception"));
	}

	@Test
	@Order(2)
	void startsAnswersRestAndJmxAndNotifiesTheDatahub() throws Exception {
		FileUtils.deleteQuietly(home);
		FileUtils.deleteQuietly(etc);
		TestBox.etc(etc);
		storePinger();
		// datahub() runs while the argument array is built, so the listener subscribes before the
		// box boots and publishes ServerBoot; a non-durable topic subscriber gets nothing sent
		// before it subscribed.
		Main.main(new String[]{"home=" + home.getAbsolutePath(), "datahub_url=" + datahub(), "etc_directory=" + etc.getAbsolutePath()});
		assertEquals("200 [\"pinger\"]", call("GET", "/processes"));
		// The MBean is on this JVM's platform server because Main runs in-process here.
		assertTrue(JMX.newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName("io.mitenix.consul.box.jmx:type=Jmx"), JmxMBean.class).help().get(0).contains("changeProcessState"));
		for (String event : List.of("[ServerBoot]", "[ServerInfo]", "[ServerStatus]")) await(() -> events.stream().anyMatch(e -> e.startsWith(event)));
	}

	@Test
	@Order(3)
	void launchesAStoredProcessThroughItsUnitAndPublishesItsLogAndStatus() throws Exception {
		await(() -> events.stream().anyMatch(e -> e.startsWith("[ProcessLog]") && e.contains("id:pinger") && e.contains("ping 0")));
		assertTrue(Files.readString(new File(etc, "systemd/system/" + unit + ".service").toPath()).contains("-jar pinger.jar"));
		assertTrue(new File(etc, "rsyslog.d/" + unit + ".conf").exists());
		assertTrue(new File(etc, "dnf/plugins/post-transaction-actions.d/" + unit + ".action").exists());
		assertTrue(Files.readString(new File(home, "store/Pinger.log").toPath()).contains("ping 0"));
		await(() -> events.stream().anyMatch(e -> e.startsWith("[ProcessStatus]") && e.contains("id:pinger") && e.contains("running:true")));
	}

	@AfterAll
	static void stop() throws Exception {
		new ProcessBuilder("systemctl", "stop", unit).start().waitFor(15, TimeUnit.SECONDS);
	}

	private static void storePinger() throws Exception {
		File jar = TestBox.jar(new File(home, "applications/Pinger/pinger.jar"), Pinger.class, Pinger.Konos.class, Pinger.KonosMBean.class);
		// Writes the process straight into the store before Main starts, deployed, Running and
		// with a runFile set to the jar, so the box finds it when it loads its graph and test 3
		// can expect it launched.
		Process process = ConsulGraph.load(new FileSystemStore(new File(home, "store")), new String[0]).create("processes").process("pinger", null, 0);
		process.create().artifact("io.test", "Pinger", "1.0");
		process.deployed(true).status(Process.Status.Running).runFile(jar.getAbsolutePath()).save$();
	}

	private static String datahub() throws Exception {
		String url = TestBox.datahub();
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		// consul.> is an ActiveMQ wildcard for every topic under consul, so all box events land in
		// events.
		session.createConsumer(session.createTopic("consul.>")).setMessageListener(m -> {
			try {
				events.add(((TextMessage) m).getText());
			} catch (JMSException e) {
				throw new RuntimeException(e);
			}
		});
		return url;
	}
}
