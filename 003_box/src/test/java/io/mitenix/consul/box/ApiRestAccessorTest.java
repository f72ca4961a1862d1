/*
 * Drives the REST accessor against a TestBox whose API answers on local port 15000 and which
 * offers one process, sleeper. It lists processes, starts and stops sleeper while reading its
 * status, and checks that a call to a box that is down fails and leaves the request in an outbox
 * folder.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.exceptions.InternalServerError;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ApiRestAccessorTest {
	static TestBox box;
	static ApiRestAccessor accessor;

	@BeforeAll
	static void start() throws Exception {
		box = new TestBox(new File("target/box")).start();
		accessor = new ApiRestAccessor(new URL("http://localhost:15000"));
	}

	@AfterAll
	static void stop() throws Exception {
		box.stop();
	}

	@Test
	void listsProcesses() throws Exception {
		assertEquals(List.of("sleeper"), accessor.getProcesses());
	}

	@Test
	void startsAndStopsAProcessReadingItsStatus() throws Exception {
		assertEquals("sleeper", accessor.getProcessStatus("sleeper").id());
		Integer pid = accessor.postProcessStatus("sleeper", "start", false);
		assertEquals(pid, accessor.getProcessStatus("sleeper").pid());
		assertTrue(accessor.getProcessStatus("sleeper").running());
		// Stop answers with the exit code 143, and an unknown action such as jump is rejected with
		// BadRequest.
		assertEquals(143, accessor.postProcessStatus("sleeper", "stop", false));
		assertFalse(accessor.getProcessStatus("sleeper").running());
		assertThrows(BadRequest.class, () -> accessor.postProcessStatus("sleeper", "jump", false));
	}

	@Test
	void keepsTheRequestInItsOutBoxWhenTheBoxIsDown() throws Exception {
		File folder = new File("target/outbox");
		// The outbox folder is deleted first, so the single file counted below comes only from
		// this call.
		FileUtils.deleteQuietly(folder);
		// Nothing listens on a fresh free port, so the call fails and the request is written to
		// the given folder.
		ApiRestAccessor down = new ApiRestAccessor(new URL("http://localhost:" + TestBox.freePort()), 2000, folder, 60);
		assertThrows(InternalServerError.class, down::getProcesses);
		assertEquals(1, folder.list().length);
	}
}
