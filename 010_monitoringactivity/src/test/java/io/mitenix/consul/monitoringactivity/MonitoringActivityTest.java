/*
 * Tests the monitoring activity in a fixed order, because all tests share one static activity,
 * context, store, event lists and spawned processes. configure() starts a demo JVM and configures
 * the activity once. Orders 1 to 9 then move through discovery, refresh, measurement, status,
 * onStart, request handling, sampling and onStop, and each step depends on the earlier ones.
 * Orders 10 to 12 build their own system, store or terminal. Requests are sent as jakarta Message
 * proxies built by message().
 */
package io.mitenix.consul.monitoringactivity;

import com.sun.tools.attach.VirtualMachine;
import io.mitenix.alexandria.event.Event;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.actions.ComputerMeasurementAction;
import io.mitenix.consul.monitoringactivity.actions.SchemaMapper;
import io.mitenix.consul.monitoringactivity.model.AppConsumption;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.consul.monitoringactivity.sentinels.RefreshAppsSentinel;
import io.mitenix.consul.monitoringactivity.sentinels.ScheduleMeasurementsSentinel.MeasurementsAction;
import io.mitenix.consul.monitoringactivity.sentinels.ScheduleStatusSentinel.StatusAction;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.consul.terminal.RequestAttendant.RequestResult;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import jakarta.jms.Message;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static org.junit.jupiter.api.Assertions.*;

// Runs the activity on this machine: spawned JVMs found over JMX, services through stubs/bin/systemctl (see pom).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MonitoringActivityTest {
	/**
	 * APP is the group:artifact coordinate that java() writes into the manifest; APP_ID puts the
	 * host "h." in front of it, which is how the activity names the application's observable.
	 */
	static final String APP = "demo.group:demo-app", APP_ID = "h." + APP;
	@TempDir
	static Path dir;
	/**
	 * Every process started by spawn() is recorded here, so that kill() can destroy them all after
	 * the last test.
	 */
	static final List<Process> spawned = new ArrayList<>();
	static final List<Event> published = new CopyOnWriteArrayList<>();
	/**
	 * Only queue names are kept; the text sent to each queue is dropped.
	 */
	static final List<String> queued = new CopyOnWriteArrayList<>();
	static final MonitoringActivity activity = new MonitoringActivity();
	static Activity.Context context;
	static Activity.Store store;
	static Process app;

	@BeforeAll
	static void configure() throws Exception {
		// The demo JVM is spawned before configure so that discovery finds it running, which is
		// what order 1 checks.
		app = java("demo-app");
		Terminal terminal = new Terminal(new MasterDatamart(null), published::add, (queue, text) -> queued.add(queue));
		store = new Activity.Store(dir.resolve("store").toFile(), activity.id());
		context = new Activity.Context(Map.of(), "obs", "h", "obs.h", new Activity.System(), terminal);
		assertTrue(activity.configure(context, store).success());
	}

	@AfterAll
	static void kill() {
		spawned.forEach(Process::destroyForcibly);
	}

	@Test
	@Order(1)
	void configureListsRunningApplicationsAsUnknown() {
		assertTrue(activity.currentConfiguration().get("application-tags").contains("{\"name\":\"" + APP + "\",\"tag\":\"unknown\"}"));
	}

	@Test
	@Order(2)
	void refreshAddsNewApplicationsAndKeepsTags() throws Exception {
		java("new-app");
		Map<String, String> apps = new HashMap<>(Map.of(APP, "prod"));
		// The map is updated in place: new applications are added as unknown, and existing entries
		// keep their tags.
		new RefreshAppsSentinel().refreshApplications(context, apps);
		assertEquals("unknown", apps.get("demo.group:new-app"));
		assertEquals("prod", apps.get(APP));
	}

	@Test
	@Order(3)
	void measurementsOfComputerAndTaggedApplicationsReportDeltas() throws Exception {
		Map<String, String> tags = new ConcurrentHashMap<>(Map.of(APP, "prod"));
		published.clear();
		new MeasurementsAction(context, store, tags).execute();
		// The computer measurement is published first, so index 0 is always the Computer event.
		assertEquals("Computer", published.get(0).toMessage().type());
		assertTrue(published.stream().anyMatch(e -> e.toString().contains("ss:obs?sensor=" + APP_ID + "\n")));
		double first = published.get(0).toMessage().get("dataReceived").asDouble();
		published.clear();
		new MeasurementsAction(context, store, tags).execute();
		double second = published.get(0).toMessage().get("dataReceived").asDouble();
		// Each published dataReceived is a delta, and the store keeps the running total: if the
		// first run published 1200 and the second 300, the stored status holds 1500.
		assertEquals(first + second, store.get("status", Consumption.class).dataReceived());
	}

	@Test
	@Order(4)
	void statusOfTaggedApplicationsGoesOfflineWhenStopped() throws Exception {
		// Copying /bin/sleep under a new name gives a process named napper, which is tagged by
		// that process name rather than by jar coordinates.
		Path napper = Files.copy(Path.of("/bin/sleep"), dir.resolve("napper"));
		Process nap = spawn(napper.toString(), "300");
		Map<String, String> tags = new ConcurrentHashMap<>(Map.of(APP, "prod", "napper", "prod"));
		published.clear();
		new StatusAction(context, store, tags).execute();
		for (String id : List.of(APP_ID, "h.napper")) {
			assertTrue(published.stream().anyMatch(e -> e.toMessage().type().endsWith("Assertion") && id.equals(e.toMessage().get("id").asString())));
			assertEquals("online", status(id).get("signals").asString());
		}
		// Both processes are killed, so the next status run must find them gone.
		app.destroyForcibly().waitFor();
		nap.destroyForcibly().waitFor();
		published.clear();
		new StatusAction(context, store, tags).execute();
		// The offline state shows up as a Status whose signals are null; status() returns the
		// latest Status for each observable.
		assertNull(status(APP_ID).get("signals").asString());
		assertNull(status("h.napper").get("signals").asString());
	}

	@Test
	@Order(5)
	void onStartRegistersHandlersAndSchedulesSentinels() throws Exception {
		assertTrue(activity.onStart().success());
		// The seven attendants are keyed as activity id, "#", request id; the scheduler registered
		// under the activity's id holds three jobs.
		assertEquals(7, context.terminal().service().attendants().size());
		for (String id : List.of("status", "startService", "stopService", "restartService", "tag", "startSampling", "stopSampling"))
			assertEquals(id, attendant(id).id());
		assertEquals(3, SchedulerRepository.getInstance().lookup(activity.id()).getJobKeys(GroupMatcher.anyGroup()).size());
	}

	@Test
	@Order(6)
	void serviceRequestsGoThroughSystemctl() throws Exception {
		File units = new File(System.getenv("ETC_DIRECTORY"), "systemd/system");
		units.mkdirs();
		// The unit runs sleep 300 with the temporary folder as its working directory, so the
		// started service stays alive for the rest of the test.
		Files.writeString(new File(units, "demo.service").toPath(), "[Service]\nWorkingDirectory=" + dir + "\nExecStart=sleep 300\n");
		// The assertion ties h.demo to the system service demo under observer obs. The same
		// requests for the unknown observable h.none fail.
		context.terminal().publish(new ApplicationAssertion("obs", "h.demo").name("demo").systemService("demo").observer("obs"));
		Message demo = message("observable", "h.demo");
		// Availability follows the service state: start is offered only while the service is
		// stopped, and stop and restart only while it runs.
		assertTrue(attendant("startService").isAvailable(demo));
		assertFalse(attendant("stopService").isAvailable(demo));
		assertTrue(answer("startService", demo).success());
		assertFalse(attendant("startService").isAvailable(demo));
		assertTrue(attendant("restartService").isAvailable(demo));
		assertTrue(answer("restartService", demo).success());
		RequestResult status = answer("status", demo);
		assertTrue(status.success() && status.message().contains("Computer"));
		assertTrue(answer("stopService", demo).success());
		assertFalse(attendant("stopService").isAvailable(demo));
		assertFalse(answer("restartService", message("observable", "h.none")).success());
	}

	@Test
	@Order(7)
	void tagRequestTagsAnApplication() {
		// The tag request changes the configuration's application-tags entry for APP from its
		// earlier tag to prod.
		assertTrue(answer("tag", message("observable", APP, "tag", "prod")).success());
		assertTrue(activity.currentConfiguration().get("application-tags").contains("{\"name\":\"" + APP + "\",\"tag\":\"prod\"}"));
	}

	@Test
	@Order(8)
	void samplingSendsMeasurementsUntilStopped() throws Exception {
		Message every = message("time_interval_ms", "200");
		// Before any sampling has started, stopSampling is neither offered nor successful.
		assertFalse(attendant("stopSampling").isAvailable(message()));
		assertFalse(answer("stopSampling", message()).success());
		assertEquals("Starting sampling", answer("startSampling", every).message());
		// Waits up to 15 seconds (150 × 100 ms) for the first sampling message to be queued.
		for (int i = 0; i < 150 && queued.isEmpty(); i++) Thread.sleep(100);
		assertEquals("service.consul.h.samplingstatus", queued.get(0));
		assertTrue(attendant("stopSampling").isAvailable(message()));
		assertTrue(answer("stopSampling", message()).success());
		// After a stop, sampling can be started again and gives the same reply.
		assertEquals("Starting sampling", answer("startSampling", every).message());
	}

	@Test
	@Order(9)
	void onStopUnregistersHandlersAndEndsSchedules() throws Exception {
		assertTrue(activity.onStop().success());
		assertTrue(context.terminal().service().attendants().isEmpty());
		// onStop removes the activity's scheduler from the repository, not just its jobs.
		assertNull(SchedulerRepository.getInstance().lookup(activity.id()));
	}

	@Test
	@Order(10)
	void dataSentIsTheGrowthSinceTheLastMeasurement() throws Exception {
		Activity.System system = new Activity.System() {
			@Override
			public OperatingSystem operatingSystem() {
				return new OperatingSystem() {
					@Override
					public Measurements measurements() {
						// Only the last argument matters here: 2500.75 minus the 2000.25 held in
						// the previous consumption gives the expected dataSent of 500.5.
						return new Measurements(40, 60, 10, 2, 900, 300, 45, 1500.25, 2500.75);
					}
				};
			}
		};
		Consumption last = new Consumption(Instant.now(), 40, 60, 10, 45, 0, 1000.25, 2000.25, 900, 300);
		assertEquals(500.5, new ComputerMeasurementAction("obs", system, "h", Map.of(), last).execute().dataSent());
	}

	@Test
	@Order(11)
	void applicationDataBelowTheStoredTotalsGrowsByNothing() throws Exception {
		Activity.Store own = new Activity.Store(dir.resolve("restarted").toFile(), activity.id());
		// Finds this test's own JVM among the operating system's processes by pid.
		Activity.System.OSProcess self = new Activity.System().operatingSystem().processes().stream().filter(p -> p.processID() == ProcessHandle.current().pid()).findFirst().orElseThrow();
		// Stores totals of 5000 under the key the mapper uses for this process, which is "h." +
		// name + STATUS_SUFFIX.
		own.put("h." + self.name() + SchemaMapper.STATUS_SUFFIX, new AppConsumption(Instant.now(), 100, 1, 10, 10, 5000, 5000));
		io.mitenix.alexandria.message.Message measurement = new SchemaMapper("h", "obs", own, Map.of()).mapMeasurement(List.of(self), null, new Activity.System()).toMessage();
		// With counters below the stored totals, read and written data are reported as 0.0 rather
		// than as a negative difference.
		assertEquals(0.0, measurement.get("dataRead").asDouble());
		assertEquals(0.0, measurement.get("dataWritten").asDouble());
	}

	@Test
	@Order(12)
	void applicationsWithoutObserverInTheMasterLeaveTheOfflineStepWhole() throws Exception {
		Terminal terminal = new Terminal(new MasterDatamart(null), e -> {}, (queue, text) -> {});
		// The master holds an application with a prod tag but no observer, which the status run
		// must get past.
		terminal.publish(new ApplicationAssertion("other", "x.legacy").name("legacy").tags(List.of("prod")));
		Activity.Store own = new Activity.Store(dir.resolve("legacy").toFile(), activity.id());
		// A line flag left over for an application that is gone; the run must still switch it to
		// false.
		own.put("h.gone" + StatusAction.LINE_STORE_SUFFIX, true);
		new StatusAction(new Activity.Context(Map.of(), "obs", "h", "obs.h", new Activity.System(), terminal), own, new ConcurrentHashMap<>()).execute();
		assertFalse(own.get("h.gone" + StatusAction.LINE_STORE_SUFFIX, Boolean.class));
	}

	static io.mitenix.alexandria.message.Message status(String id) {
		// Keeps the last matching Status, and throws if none was published.
		return published.stream().map(Event::toMessage).filter(m -> m.type().equals("Status") && id.equals(m.get("observable").asString())).reduce((a, b) -> b).orElseThrow();
	}

	static RequestAttendant attendant(String id) {
		return context.terminal().service().attendants().get(activity.id() + "#" + id);
	}

	static RequestResult answer(String id, Message message) {
		return (RequestResult) attendant(id).responseTo(message);
	}

	/**
	 * Properties are given as alternating name and value pairs, so an odd count throws on the
	 * missing value.
	 */
	static Message message(String... properties) {
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < properties.length; i += 2) map.put(properties[i], properties[i + 1]);
		// Every call returns the value stored under its first argument, and getIntProperty parses
		// that value as an int; calls without arguments are not supported.
		return (Message) Proxy.newProxyInstance(Message.class.getClassLoader(), new Class<?>[]{Message.class}, (proxy, method, args) ->
				method.getName().equals("getIntProperty") ? Integer.parseInt(map.get(args[0])) : map.get(args[0]));
	}

	/**
	 * A JVM running a jar whose manifest gives its coordinates demo.group:artifact.
	 */
	static Process java(String artifact) throws Exception {
		File jar = dir.resolve(artifact + ".jar").toFile();
		Manifest manifest = new Manifest();
		Attributes attributes = manifest.getMainAttributes();
		attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		// The jar holds only Sleeper's class file, read from the test classpath, so it runs
		// without the test's dependencies.
		attributes.put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
		attributes.putValue("Package", "demo.group");
		attributes.putValue("Implementation-Title", artifact);
		attributes.putValue("Implementation-Version", "1.0");
		String entry = Sleeper.class.getName().replace('.', '/') + ".class";
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			out.putNextEntry(new JarEntry(entry));
			out.write(Sleeper.class.getClassLoader().getResourceAsStream(entry).readAllBytes());
		}
		Process process = spawn(java.lang.System.getProperty("java.home") + "/bin/java", "-jar", jar.getAbsolutePath());
		// Waits up to 10 seconds until the attach API lists the new JVM's pid, so that JMX
		// discovery can see it.
		for (int i = 0; i < 100 && VirtualMachine.list().stream().noneMatch(vm -> vm.id().equals("" + process.pid())); i++) Thread.sleep(100);
		return process;
	}

	static Process spawn(String... command) throws Exception {
		// Output is discarded, so the child never blocks on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		spawned.add(process);
		// A fixed half-second pause after every spawn gives the process time to start before it is
		// looked for.
		Thread.sleep(500);
		return process;
	}

	public static class Sleeper {
		public static void main(String[] args) throws InterruptedException {
			// Keeps the spawned JVM alive for 10 minutes, longer than the test run.
			Thread.sleep(600_000);
		}
	}
}
