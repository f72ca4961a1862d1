/*
 * Tests printer discovery, configuration and polling, using one activity whose store lives in the
 * temporary folder. State codes are written as files by state(), and the scripts read them. Poller
 * threads are found by scanning every thread's stack trace for frames from PrinterMonitorService
 * classes. Each wait in these tests lasts at most 10 seconds.
 */
package io.mitenix.consul.printermonitoringactivity;

import com.google.gson.reflect.TypeToken;
import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

// The test archive's scripts read each printer's state code from <working directory>/printers/<printer>.
class MonitoringActivityTest {
	@TempDir
	File dir;
	final List<Event> published = new CopyOnWriteArrayList<>();
	final MonitoringActivity activity = new MonitoringActivity();

	@Test
	void configureWithoutPrintersDiscoversThemUnmonitored() throws Exception {
		// Codes 0 and 128 are written only so that two printers exist; discovery lists both with
		// monitoring off.
		state("P 1", "0");
		state("P2", "128");
		assertTrue(configure(null).message().endsWith("Found 2 printers"));
		assertEquals(Set.of(Map.of("printer", "P 1", "monitor", "false"), Map.of("printer", "P2", "monitor", "false")), printers());
	}

	@Test
	void configureKeepsTheGivenFlags() throws Exception {
		configure("[{\"printer\":\"P 1\",\"monitor\":\"true\"},{\"printer\":\"P2\",\"monitor\":\"false\"}]");
		assertEquals(Set.of(Map.of("printer", "P 1", "monitor", "true"), Map.of("printer", "P2", "monitor", "false")), printers());
	}

	@Test
	void startPublishesAssertionAndStateOfMonitoredPrintersAndEachChange() throws Exception {
		// P 1 starts with code 128, which is reported as Offline; code 0 later becomes Ok.
		state("P 1", "128");
		state("P2", "0");
		configure("[{\"printer\":\"P 1\",\"monitor\":\"true\"},{\"printer\":\"P2\",\"monitor\":\"false\"}]");
		restart(false);
		Message assertion = published.get(0).toMessage();
		// The space in "P 1" becomes an underscore in the id, the label and the observable.
		assertEquals(List.of("HardwareAssertion", "host.P_1", "printer", "P_1"), List.of(assertion.type(), assertion.get("id").asString(), assertion.get("model").asString(), assertion.get("label").asString()));
		assertStatus(published.get(1), "Offline");
		assertEquals(2, published.size());
		restart(true);
		// Even across a stop and start, a state equal to the last published one is not sent again.
		assertEquals(2, published.size(), "an unchanged state is not published again");
		state("P 1", "0");
		restart(true);
		assertEquals(3, published.size());
		assertStatus(published.get(2), "Ok");
		activity.onStop();
	}

	@Test
	void aPrinterWhoseScriptFailsIsPolledAgainOnlyAfterThePause() throws Exception {
		// P 1 has no state file yet, so its script fails, and the poller then sleeps.
		configure("[{\"printer\":\"P 1\",\"monitor\":\"true\"}]");
		activity.onStart();
		await(() -> polling("sleep"));
		state("P 1", "0");
		Thread.sleep(1000);
		// Writing code 0 during the pause has no effect: one second later only the assertion has
		// been published.
		assertEquals(1, published.size(), "only the assertion: the script is not run again before the pause");
		activity.onStop();
	}

	@Test
	void stopEndsTheScriptsAndThePollers() throws Exception {
		new File(dir, "printers").mkdirs();
		// A FIFO with no writer makes the script block on its read, so the poller waits on a live
		// child process that onStop must end.
		assertEquals(0, new ProcessBuilder("mkfifo", new File(dir, "printers/P 1").getPath()).start().waitFor());
		configure("[{\"printer\":\"P 1\",\"monitor\":\"true\"}]");
		activity.onStart();
		await(() -> polling("waitFor") && ProcessHandle.current().descendants().anyMatch(ProcessHandle::isAlive));
		assertTrue(activity.onStop().success());
		await(() -> pollers().isEmpty() && ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
	}

	private Activity.Result configure(String printers) throws Exception {
		Terminal terminal = new Terminal(new MasterDatamart(null), published::add, (queue, text) -> {});
		// A null argument leaves the printers key out of the configuration, which triggers
		// discovery.
		Map<String, String> configuration = printers == null ? Map.of() : Map.of(MonitoringActivity.PRINTERS, printers);
		return activity.configure(new Activity.Context(configuration, "obs", "host", "obs.host", null, terminal), new Activity.Store(dir, activity.id()));
	}

	private Set<Map<String, String>> printers() {
		return Json.fromJson(activity.currentConfiguration().get(MonitoringActivity.PRINTERS), new TypeToken<Set<Map<String, String>>>() {
		}.getType());
	}

	private void state(String printer, String code) throws Exception {
		new File(dir, "printers").mkdirs();
		Files.writeString(new File(dir, "printers/" + printer).toPath(), code);
	}

	private void restart(boolean stop) throws Exception {
		if (stop) activity.onStop();
		// Waits until the previous pollers are gone, so that only the new start's thread is
		// counted afterwards.
		await(() -> pollers().isEmpty());
		activity.onStart();
		// The poller sleeps only after its first poll, so once this returns the first results have
		// been published.
		await(() -> polling("sleep"));
	}

	private static void assertStatus(Event event, String state) {
		Message status = event.toMessage();
		assertEquals(List.of("Status", "obs.host.P_1", "host.P_1", "state"), List.of(status.type(), status.get("ss").asString(), status.get("observable").asString(), status.get("group").asString()));
		assertArrayEquals(new String[]{state}, status.get("signals").as(String[].class));
	}

	private static boolean polling(String method) {
		List<StackTraceElement[]> pollers = pollers();
		// True only when exactly one poller thread exists and its stack contains the named method.
		return pollers.size() == 1 && Arrays.stream(pollers.get(0)).anyMatch(f -> f.getMethodName().equals(method));
	}

	private static List<StackTraceElement[]> pollers() {
		// A prefix match on the class name also catches nested classes such as
		// PrinterMonitorService$Poller.
		return Thread.getAllStackTraces().values().stream().filter(s -> Arrays.stream(s).anyMatch(f -> f.getClassName().startsWith(PrinterMonitorService.class.getName()))).toList();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Tries up to 100 times at 100 ms intervals, then asserts once more, so a timeout is
		// reported as a test failure.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}
}
