/*
 * Connects the JMX accessor to a TestBox's JMX port and checks that state changes answer true for
 * sleeper and false for an unknown name, with the HTTP status confirming the start. After closing,
 * calls fail with UndeclaredThrowableException, and connecting where nothing listens throws
 * IOException.
 */
package io.mitenix.consul.box.box;

import io.mitenix.consul.box.TestBox;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JmxJMXAccessorTest {
	static TestBox box;

	@BeforeAll
	static void start() throws Exception {
		box = new TestBox(new File("target/box")).start();
	}

	@AfterAll
	static void stop() throws Exception {
		box.stop();
	}

	@Test
	void startsAndStopsAProcess() throws Exception {
		JmxJMXAccessor accessor = new JmxJMXAccessor("localhost", box.jmxPort);
		assertTrue(accessor.changeProcessState("sleeper", "start", false));
		// The status is read over HTTP, a check that does not depend on the JMX connection.
		assertTrue(TestBox.call("GET", "/processes/sleeper/status").contains("\"running\":true"));
		assertTrue(accessor.changeProcessState("sleeper", "stop", false));
		assertFalse(accessor.changeProcessState("ghost", "start", false));
		accessor.closeJMXConnection();
	}

	@Test
	void closesItsConnection() throws Exception {
		JmxJMXAccessor accessor = new JmxJMXAccessor("localhost", box.jmxPort);
		accessor.closeJMXConnection();
		// The closed connection surfaces through a proxy as UndeclaredThrowableException rather
		// than as a checked exception.
		assertThrows(UndeclaredThrowableException.class, () -> accessor.changeProcessState("sleeper", "stop", false));
		assertThrows(IOException.class, () -> new JmxJMXAccessor("localhost", TestBox.freePort()));
	}
}
