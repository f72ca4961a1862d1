/*
 * Tests the Meraki monitoring activity against a local HTTP stub that serves JSON files copied
 * from the /meraki test resources into a temporary folder. Each test gets a fresh context through
 * context(), which also replaces the shared master datamart, and a store in the same folder. Every
 * event the terminal publishes lands in published, and helper methods reduce it to sets of strings
 * that can be compared. Most tests run the status sentinel directly through
 * ScheduleStatusSentinel.Action.execute; only the scheduling test goes through onStart and the
 * Quartz scheduler repository.
 */
package io.mitenix.consul.merakiactivity;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.merakiactivity.sentinels.ScheduleStatusSentinel;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ApplianceAssertion;
import io.mitenix.stubs.MerakiApi;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class MerakiMonitorActivityTest {
	private static final String CAMERA = "Q2MV-0001-CAM1";
	@TempDir
	Path folder;
	private HttpServer api;
	/**
	 * A copy-on-write list, because in the scheduling test a Quartz worker thread appends events
	 * while the test thread reads them.
	 */
	private final List<Event> published = new CopyOnWriteArrayList<>();
	/**
	 * Reassigned by every context() call, so models recorded for a test must go into the datamart
	 * created by that test's context() call.
	 */
	private MasterDatamart master;

	@BeforeEach
	void startApi() throws Exception {
		// The resources are copied rather than served in place, so that a test can rewrite
		// devices.json without touching the classpath originals.
		Path source = Path.of(getClass().getResource("/meraki").toURI());
		try (var files = Files.walk(source)) {
			for (Path p : files.toList()) if (Files.isRegularFile(p)) {
				Files.createDirectories(folder.resolve("api").resolve(source.relativize(p)).getParent());
				Files.copy(p, folder.resolve("api").resolve(source.relativize(p)));
			}
		}
		// Port 0 lets the operating system pick a free port; the port actually bound is read back
		// on the next line.
		api = MerakiApi.start(folder.resolve("api").toFile(), 0, 2);
		System.setProperty("meraki.url", "http://localhost:" + api.getAddress().getPort() + MerakiApi.PREFIX);
	}

	@AfterEach
	void stopApi() {
		api.stop(0);
	}

	@Test
	void configureChecksTheConnection() throws IOException {
		// The stub accepts demo-key, so the first configure succeeds; other-key is rejected, and
		// the stub's 401 response body ends up at the end of the failure message.
		assertTrue(new MerakiMonitorActivity().configure(context("demo-key"), store()).success());
		Activity.Result result = new MerakiMonitorActivity().configure(context("other-key"), store());
		assertFalse(result.success());
		assertTrue(result.message().endsWith("401;{\"errors\":[\"Invalid API key\"]}"), result.message());
	}

	@Test
	void statusSentinelPublishesEachDeviceItsMeasurementAndStatus() throws IOException {
		Activity.Context context = context("demo-key");
		Activity.Store store = store();
		AtomicInteger cameraCalls = new AtomicInteger();
		HttpHandler files = MerakiApi.handler(folder.resolve("api").toFile(), 2);
		// For this path the handler overrides the file handler: the first request gets 429 with no
		// body (length -1), and later requests fall through to the files. The count of 2 checked
		// below shows the sentinel retried exactly once.
		api.createContext(MerakiApi.PREFIX + "devices/" + CAMERA, e -> {
			if (cameraCalls.getAndIncrement() > 0) files.handle(e);
			else {
				e.sendResponseHeaders(429, -1);
				e.close();
			}
		});
		new ScheduleStatusSentinel.Action(context, store).execute();
		assertEquals(2, cameraCalls.get());
		// All five devices are asserted, AP02 included.
		assertEquals(Set.of("Q2MV-0001-CAM1", "Q2MS-0001-SW01", "Q2MR-0001-AP01", "Q2MR-0001-AP02", "Q2MG-0001-GW01"), assertedSerials());
		// There are four measurements, because AP02 produces none. The ts and ss lines are
		// stripped by measurements(), so only the type and the values remain.
		assertEquals(Set.of("[Camera] people:5", "[Switch] clients:3 dataReceived:3.0 dataSent:1.5 usagePorts:2",
				"[Wireless] assoc:1.0 auth:2.0 dhcp:0.0 dns:0.0 success:40.0", "[CellularGateway] power:-105.0 quality:-12.0"), measurements());
		// AP02 is online with no signals: its null signals array prints as [] through statuses().
		assertEquals(Set.of("meraki.Q2MV-0001-CAM1 online [online]", "meraki.Q2MS-0001-SW01 online [online]", "meraki.Q2MS-0001-SW01 anomalies [port.error]",
				"meraki.Q2MR-0001-AP01 online [online]", "meraki.Q2MR-0001-AP02 online []", "meraki.Q2MG-0001-GW01 online [online]",
				"meraki.Q2MG-0001-GW01 anomalies [uplink.status]"), statuses());

		published.clear();
		Path devices = folder.resolve("api/organizations/549236/devices.json");
		// Drops every line that mentions AP02, so the next run no longer sees that device in the
		// organization.
		Files.write(devices, Files.readAllLines(devices).stream().filter(l -> !l.contains("Q2MR-0001-AP02")).toList());
		new ScheduleStatusSentinel.Action(context, store).execute();
		// The store is reused, so devices asserted in the first run are not asserted again.
		assertEquals(Set.of(), assertedSerials());
		assertTrue(statuses().contains("meraki.Q2MR-0001-AP02 online [disconnected]"), statuses().toString());
	}

	@Test
	void statusesUnchangedSinceTheLastRunAreNotPublishedAgain() throws IOException {
		Activity.Context context = context("demo-key");
		Activity.Store store = store();
		new ScheduleStatusSentinel.Action(context, store).execute();
		published.clear();
		// This run reuses the same store, and because no device changed, no Status is published.
		new ScheduleStatusSentinel.Action(context, store).execute();
		assertEquals(Set.of(), statuses());
	}

	@Test
	void everyMeasurementIsPublishedUnderTheObserversSensorOfItsDevice() throws IOException {
		new ScheduleStatusSentinel.Action(context("demo-key"), store()).execute();
		// The ss of each measurement is the context's observer "observer" plus ?sensor= and the
		// device id; AP02 has no entry because it publishes no measurement.
		assertEquals(Set.of("observer?sensor=meraki.Q2MV-0001-CAM1", "observer?sensor=meraki.Q2MS-0001-SW01", "observer?sensor=meraki.Q2MR-0001-AP01", "observer?sensor=meraki.Q2MG-0001-GW01"),
				published.stream().filter(e -> !(e instanceof Status) && !(e instanceof ApplianceAssertion)).map(e -> e.toMessage().get("ss").asString()).collect(Collectors.toSet()));
	}

	@Test
	void sentinelTakesTheModelFromTheMastersModels() throws IOException {
		Activity.Context context = context("demo-key");
		// Two MS120 models are recorded; the switch must resolve to the 8-port one, while AP01
		// still gets wireless.cisco.mr36 even though no wireless model was recorded.
		master.record(new Message("Model").set("id", "switch.cisco.ms120.8"));
		master.record(new Message("Model").set("id", "switch.cisco.ms120.24"));
		new ScheduleStatusSentinel.Action(context, store()).execute();
		Map<String, String> models = published.stream().filter(e -> e instanceof ApplianceAssertion)
				.collect(Collectors.toMap(e -> ((ApplianceAssertion) e).id(), e -> e.toMessage().get("model").asString()));
		assertEquals("switch.cisco.ms120.8", models.get("meraki.Q2MS-0001-SW01"));
		assertEquals("wireless.cisco.mr36", models.get("meraki.Q2MR-0001-AP01"));
	}

	@Test
	void startSchedulesTheSentinelAndStopShutsItDown() throws Exception {
		MerakiMonitorActivity activity = new MerakiMonitorActivity();
		activity.configure(context("demo-key"), store());
		assertTrue(activity.onStart().success());
		// The scheduler and job names come from the activity's id; triggerJob runs the job at once
		// instead of waiting for its schedule.
		Scheduler scheduler = SchedulerRepository.getInstance().lookup("meraki-activity-activity");
		scheduler.triggerJob(JobKey.jobKey("meraki-activity-scheduleStatus"));
		// Polls for up to 10 seconds (100 × 100 ms) until all five serials are seen and no job is
		// still running, so that onStop does not race a running job.
		for (int i = 0; i < 100 && (assertedSerials().size() < 5 || !scheduler.getCurrentlyExecutingJobs().isEmpty()); i++) Thread.sleep(100);
		assertEquals(5, assertedSerials().size());
		assertTrue(activity.onStop().success());
		assertTrue(scheduler.isShutdown());
	}

	private Activity.Context context(String token) throws IOException {
		master = new MasterDatamart(null);
		Terminal terminal = new Terminal(master, published::add, (queue, text) -> {});
		// The organization id 549236 matches the organizations/549236 path of the stub files.
		return new Activity.Context(Map.of("meraki-organization-id", "549236", "token", token), "observer", "host", "observer.host", null, terminal);
	}

	private Activity.Store store() throws IOException {
		return new Activity.Store(folder.resolve("store").toFile(), MerakiMonitorActivity.ID);
	}

	private Set<String> assertedSerials() {
		return published.stream().filter(e -> e instanceof ApplianceAssertion).map(e -> e.toMessage().get("sn").asString()).collect(Collectors.toSet());
	}

	private Set<String> measurements() {
		// The ts and ss lines are dropped so that timestamps and sensor ids do not break set
		// equality; the remaining lines are joined with spaces, giving strings such as "[Camera]
		// people:5".
		return published.stream().filter(e -> !(e instanceof Status) && !(e instanceof ApplianceAssertion))
				.map(e -> e.toMessage().toString().lines().filter(l -> !l.startsWith("ts:") && !l.startsWith("ss:")).collect(Collectors.joining(" ")))
				.collect(Collectors.toSet());
	}

	private Set<String> statuses() {
		// Arrays.toString turns a null array into "null", which is rewritten to "[]", so no
		// signals and empty signals look the same.
		return published.stream().filter(e -> e instanceof Status).map(e -> (Status) e)
				.map(s -> s.observable() + " " + s.group() + " " + Arrays.toString(s.toMessage().get("signals").as(String[].class)).replace("null", "[]"))
				.collect(Collectors.toSet());
	}
}
