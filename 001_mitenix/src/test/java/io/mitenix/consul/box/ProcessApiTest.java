/*
 * Drives one box JVM from TestBox through its REST API on port 15000 and its remote JMX bean,
 * against the single stored process sleeper. The box starts once before all tests and stops after
 * them. The numbered tests run in order because each later one relies on the sleeper's state or
 * parameter as the earlier ones left it.
 */
package io.mitenix.consul.box;

import io.mitenix.consul.box.jmx.JmxMBean;

import java.io.File;
import java.util.List;

import javax.management.JMX;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static io.mitenix.consul.box.TestBox.await;
import static io.mitenix.consul.box.TestBox.call;
import static org.junit.jupiter.api.Assertions.*;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProcessApiTest {
	static final String sleeper = "/processes/sleeper";
	static TestBox box;

	@BeforeAll
	static void start() throws Exception {
		box = new TestBox(new File("target/box-api")).start();
	}

	@AfterAll
	static void stop() throws Exception {
		box.stop();
	}

	@Test
	@Order(1)
	void listsProcesses() {
		assertEquals("200 [\"sleeper\"]", call("GET", "/processes"));
	}

	@Test
	@Order(2)
	void startsAProcessReadsItsFiguresOverJmxAndStopsIt() throws Exception {
		assertTrue(call("GET", sleeper + "/status").contains("\"running\":false"));
		// A start answers "200 <pid>"; substring(4) drops the "200 " prefix, leaving the pid.
		String pid = call("POST", sleeper + "/status?operation=start").substring(4);
		// [1-9] needs a non-zero leading digit, so a thread count of 0 never matches.
		await(() -> call("GET", sleeper + "/status").matches(".*\"pid\":" + pid + ",\"running\":true.*\"threads\":[1-9].*"));
		// The stop answers the sleeper's exit code, 143 being that of a JVM ended by SIGTERM.
		assertEquals("200 143", call("POST", sleeper + "/status?operation=stop"));
		assertTrue(call("GET", sleeper + "/status").contains("\"running\":false,\"exitValue\":143"));
	}

	@Test
	@Order(3)
	void setsAParameterThatOutlivesARestart() throws Exception {
		assertEquals("200 [\"greeting=hello\"]", call("GET", sleeper + "/parameters"));
		assertEquals("200 true", call("POST", sleeper + "/parameters/greeting?value=bye"));
		// Halting and restarting the box JVM shows the new value was saved to the store, not only
		// held in memory.
		box.halt();
		box.start();
		assertEquals("200 bye", call("GET", sleeper + "/parameters/greeting"));
		assertEquals("200 false", call("POST", sleeper + "/parameters/nope?value=x"));
	}

	@Test
	@Order(4)
	void changesTheProcessStateOverJmx() throws Exception {
		try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + box.jmxPort + "/jmxrmi"))) {
			JmxMBean bean = JMX.newMBeanProxy(connector.getMBeanServerConnection(), new ObjectName("io.mitenix.consul.box.jmx:type=Jmx"), JmxMBean.class);
			assertTrue(bean.help().get(0).startsWith("Boolean changeProcessState"));
			assertTrue(bean.changeProcessState("sleeper", "start", true));
			// After a start with true as third argument, the status reports the debugPort set by
			// TestBox.
			assertTrue(call("GET", sleeper + "/status").contains("\"running\":true,\"exitValue\":0,\"debugPort\":" + box.debugPort));
			assertTrue(bean.changeProcessState("sleeper", "stop", null));
			assertFalse(bean.changeProcessState("ghost", "start", false));
			assertFalse(bean.changeProcessState("sleeper", "jump", false));
		}
	}

	@Test
	void answersBadRequestToAnUnknownProcessOrOperationAndAMissingValue() {
		for (String path : List.of("GET /processes/ghost/status", "POST " + sleeper + "/status?operation=jump", "POST " + sleeper + "/status", "POST " + sleeper + "/parameters/greeting"))
			assertTrue(call(path.split(" ")[0], path.split(" ")[1]).startsWith("400"), path);
	}
}
