/*
 * Every run pulls the device list from the Meraki provider and publishes an appliance assertion
 * for each device whose content changed since the previous run. It then gathers per-device
 * measurement and status events on a two-thread pool and publishes all measurements plus the
 * statuses that changed. Last, it marks as "disconnected" any known Meraki appliance that the
 * provider no longer lists. The Quartz entry point builds a fresh Action from the context and
 * store in the job data map. The store keeps timestamp-free message text, keyed by assertion id or
 * by observable, NUL, group, and is what makes change detection possible.
 */
package io.mitenix.consul.merakiactivity.sentinels;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.measurement.MeasurementEvent;
import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.merakiactivity.MerakiInfoProvider;
import io.mitenix.consul.merakiactivity.ModelClassifier;
import io.mitenix.consul.merakiactivity.box.schemas.CameraStatus;
import io.mitenix.consul.merakiactivity.box.schemas.CellularGatewayStatus;
import io.mitenix.consul.merakiactivity.box.schemas.Device;
import io.mitenix.consul.merakiactivity.box.schemas.Person;
import io.mitenix.consul.merakiactivity.box.schemas.SwitchStatus;
import io.mitenix.consul.merakiactivity.box.schemas.Uplink;
import io.mitenix.consul.merakiactivity.box.schemas.WirelessStatus;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Appliance;
import io.mitenix.cosmos.datahub.measurements.monitoring.Camera;
import io.mitenix.cosmos.datahub.measurements.monitoring.CellularGateway;
import io.mitenix.cosmos.datahub.measurements.monitoring.Switch;
import io.mitenix.cosmos.datahub.measurements.monitoring.Wireless;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ApplianceAssertion;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;

public class ScheduleStatusSentinel implements ScheduledTrigger {

	/**
	 * Static, so it is shared by every job instance; it stays true for the length of a run so that
	 * a trigger firing during that run returns at once.
	 */
	private static final AtomicBoolean running = new AtomicBoolean(false);
	public static final String ONLINE_SIGNAL = "online";

	/**
	 * The context and store are the objects Sentinels put in the job data map, so each trigger
	 * gets a new Action and rebuilds its provider and classifier.
	 */
	public void execute(JobExecutionContext context) {
		final JobDataMap params = context.getMergedJobDataMap();
		new Action((Activity.Context) params.get("context"), (Activity.Store) params.get("store")).execute();
	}

	public static class Action {

		public static final String MERAKI_PREFIX = "meraki.";

		private final Activity.Context context;
		private final Activity.Store store;
		private final Terminal terminal;
		private final MerakiInfoProvider provider;
		private final ModelClassifier modelClassifier;

		public Action(Activity.Context context, Activity.Store store) {
			this.context = context;
			this.store = store;
			this.terminal = context.terminal();
			// Credentials come from the initial configuration keys "meraki-organization-id" and
			// "token".
			this.provider = new MerakiInfoProvider(context.initialConfiguration().get("meraki-organization-id"), context.initialConfiguration().get("token"));
			this.modelClassifier = new ModelClassifier();
			// The classifier is seeded with every model id in master data; classify falls back to
			// a derived name when none matches.
			this.terminal.master().models().map(MasterEntity::id).forEach(modelClassifier::add);
		}

		public void execute() {
			// Order matters: the assertion save prunes store keys for devices that are gone before
			// the new statuses are written. Only AlexandriaException is caught; the finally block
			// clears the flag in every case.
			if (running.get()) return;
			running.set(true);
			try {
				List<Device> devices = provider.devices();
				assertions(devices);
				measurementsAndStatus(devices);
				disconnectedDevices(devices);
			} catch (AlexandriaException e) {
				Logger.error(e);
			} finally {
				running.set(false);
			}
		}

		private void disconnectedDevices(List<Device> devices) {
			final Set<String> serials = devices.stream().map(Device::serial).collect(Collectors.toSet());
			// Only appliances observed by this observer whose id has the "meraki." prefix are
			// checked. A missing serial yields a "disconnected" signal in group "online" on every
			// run, not compared against the store.
			terminal.master().appliances().filter(a -> a.observer().id().equals(context.observer()))
					.filter(a -> a.id().startsWith(MERAKI_PREFIX) && !serials.contains(a.sn()))
					.map(a -> status(a, "disconnected")).forEach(terminal::publish);
		}

		private Status status(Appliance appliance, String signal) {
			return new Status(context.observer()).observable(appliance.id()).group("online").signals(List.of(signal));
		}

		private void assertions(List<Device> devices) throws AlexandriaException {
			final List<ApplianceAssertion> assertions = devices.stream().map(this::assertion).toList();
			// An assertion is published only when its timestamp-stripped text differs from what
			// the store holds under its id; saving afterwards makes this run the baseline for the
			// next.
			assertions.stream().filter(a -> !withOutTs(a.toMessage()).equals(last(a.id()))).forEach(terminal::publish);
			save(assertions);
		}

		private void measurementsAndStatus(List<Device> devices) {
			Logger.info("Generating events for " + devices.size() + " devices");
			Instant start = Instant.now();
			// Each device's events are computed as a separate task. shutdown stops new submissions
			// but lets queued tasks finish, and the futures keep device order.
			final ScheduledExecutorService service = Executors.newScheduledThreadPool(2);
			final List<Future<List<Event>>> futures = devices.stream().map(d -> (Callable<List<Event>>) () -> events(d)).map(service::submit).toList();
			service.shutdown();
			// A task that threw, for example on an unknown product type, or was interrupted
			// contributes no events.
			List<Event> events = futures.stream().flatMap(f -> get(f).stream()).toList();
			events.forEach(terminal::publish);
			// Only Status events are stored, under statusKey; measurements are published every run
			// and never stored.
			save(events.stream().filter(e -> e instanceof Status).map(e -> (Status) e));
			var measurements = events.stream().filter(e -> e instanceof MeasurementEvent).count();
			Logger.info("Events (total: " + events.size() + ", measurements: " + measurements + "). Generated in " + Duration.between(start, Instant.now()).getSeconds() + " seconds");
		}

		private static List<Event> get(Future<List<Event>> f) {
			try {
				return f.get();
			} catch (InterruptedException | ExecutionException ignored) {
				return List.of();
			}
		}

		private List<Event> events(Device d) {
			// Measurements always pass. Any other event is cast to Status and kept only if it
			// changed, so a device online on two runs publishes its online status just once.
			return eventsOf(d).stream().filter(e -> e instanceof MeasurementEvent || isNew((Status) e)).toList();
		}

		private List<Event> eventsOf(Device d) {
			return switch (d.productType()) {
				case "camera" -> captureCamera(d);
				case "switch" -> captureSwitch(d);
				case "cellularGateway" -> captureGateway(d);
				case "wireless" -> captureWireless(d);
				default -> throw new IllegalStateException("Unexpected value: " + d.productType());
			};
		}

		private boolean isNew(Status e) {
			return !withOutTs(e.toMessage()).equals(last(statusKey(e)));
		}

		/**
		 * A failure with a code other than "429" yields an offline status. A 429 gets one
		 * immediate retry, and a second failure is logged and also yields an offline status. When
		 * connectionStats is null, all five metrics are sent as 0.0.
		 */
		private List<Event> captureWireless(Device d) {
			WirelessStatus status;
			try {
				status = provider.wirelessStatus(d.serial());
			} catch (AlexandriaException e) {
				if (!"429".equals(e.code())) return List.of(offlineStatus(d));
				try {
					status = provider.wirelessStatus(d.serial());
				} catch (AlexandriaException ex) {
					Logger.error(d.serial() + ": " + ex.getMessage());
					return List.of(offlineStatus(d));
				}
			}
			return List.of(lineStatus(d), status.connectionStats() != null ? measurements(d, status) : zeroMeasurements(d));
		}

		/**
		 * Same failure and retry handling as the wireless case; the gateway also reports
		 * anomalies.
		 */
		private List<Event> captureGateway(Device d) {
			CellularGatewayStatus status;
			try {
				status = provider.cellularStatus(d.serial());
			} catch (AlexandriaException e) {
				if (!"429".equals(e.code())) return List.of(offlineStatus(d));
				try {
					status = provider.cellularStatus(d.serial());
				} catch (AlexandriaException ex) {
					Logger.error(d.serial() + ": " + ex.getMessage());
					return List.of(offlineStatus(d));
				}
			}
			return List.of(measurements(d, status), lineStatus(d), anomalies(d, status));
		}

		/**
		 * Same failure and retry handling; adds port anomalies.
		 */
		private List<Event> captureSwitch(Device d) {
			SwitchStatus status;
			try {
				status = provider.switchStatus(d.serial());
			} catch (AlexandriaException e) {
				if (!"429".equals(e.code())) return List.of(offlineStatus(d));
				try {
					status = provider.switchStatus(d.serial());
				} catch (AlexandriaException ex) {
					Logger.error(d.serial() + ": " + ex.getMessage());
					return List.of(offlineStatus(d));
				}
			}
			return List.of(measurements(d, status), lineStatus(d), anomalies(d, status));
		}

		/**
		 * Same failure and retry handling; a camera reports only a people count and online status.
		 */
		private List<Event> captureCamera(Device d) {
			CameraStatus status;
			try {
				status = provider.cameraStatus(d.serial());
			} catch (AlexandriaException e) {
				if (!"429".equals(e.code())) return List.of(offlineStatus(d));
				try {
					status = provider.cameraStatus(d.serial());
				} catch (AlexandriaException ex) {
					Logger.error(d.serial() + ": " + ex.getMessage());
					return List.of(offlineStatus(d));
				}
			}
			return List.of(measurements(d, status), lineStatus(d));
		}

		/**
		 * An empty signal list is still published when it differs from the stored one, so clearing
		 * a failed uplink is reported.
		 */
		private Status anomalies(Device d, CellularGatewayStatus status) {
			ArrayList<String> signals = new ArrayList<>();
			if (status.uplinks().stream().anyMatch(u -> u.status().equals("failed")))
				signals.add("uplink.status");
			return status(d, "anomalies", signals);
		}

		private Event anomalies(Device d, SwitchStatus status) {
			ArrayList<String> signals = new ArrayList<>();
			// Only enabled, non-uplink ports whose status is not "Disconnected" are inspected,
			// matching the switch measurements.
			final List<SwitchStatus.PortStatus> ports = status.portStatusList().stream().filter(p -> !p.isUplink() && p.enabled() && !p.status().equals("Disconnected")).toList();
			if (ports.stream().anyMatch(p -> !p.errors().isEmpty()))
				signals.add("port.error");
			if (ports.stream().anyMatch(p -> !p.warnings().isEmpty()))
				signals.add("port.warning");
			return status(d, "anomalies", signals);
		}

		private Status lineStatus(Device d) {
			return status(d, "online", List.of("online"));
		}

		/**
		 * Offline is the "online" group with no signals, so it shares a statusKey with lineStatus
		 * and one replaces the other in the store.
		 */
		private Status offlineStatus(Device d) {
			return status(d, "online", List.of());
		}

		private Status status(Device d, String group, List<String> signals) {
			return new Status(context.observer()).observable(idOf(d)).group(group).signals(signals);
		}

		private Event measurements(Device d, WirelessStatus status) {
			return new Wireless(measurementIdOf(d))
					.assoc(status.connectionStats().assoc())
					.auth(status.connectionStats().auth())
					.dhcp(status.connectionStats().dhcp())
					.dns(status.connectionStats().dns())
					.success(status.connectionStats().success());
		}

		private Event zeroMeasurements(Device d) {
			return new Wireless(measurementIdOf(d))
					.assoc(0.0)
					.auth(0.0)
					.dhcp(0.0)
					.dns(0.0)
					.success(0.0);
		}

		/**
		 * Power is the mean RSRP and quality the mean RSRQ over all uplinks, e.g. RSRP -90 and
		 * -100 give -95.0. With no uplinks both are 0.0.
		 */
		private CellularGateway measurements(Device d, CellularGatewayStatus status) {
			final List<Uplink> uplinks = status.uplinks();
			return new CellularGateway(this.measurementIdOf(d))
					.power(uplinks.stream().mapToDouble(u -> u.signalStat().rsrp()).average().orElse(0.0))
					.quality(uplinks.stream().mapToDouble(u -> u.signalStat().rsrq()).average().orElse(0.0));
		}


		/**
		 * Received and sent totals are each port's KB value truncated to long, summed, then
		 * divided by 1024, e.g. 2048 + 1024 KB gives 3.0. usagePorts counts ports reporting
		 * "Connected".
		 */
		private Switch measurements(Device d, SwitchStatus status) {
			final List<SwitchStatus.PortStatus> ports = status.portStatusList().stream().filter(p -> !p.isUplink() && p.enabled() && !p.status().equals("Disconnected")).toList();
			return new Switch(measurementIdOf(d))
					.clients(ports.stream().mapToInt(SwitchStatus.PortStatus::clientCount).sum())
					.dataReceived(ports.stream().mapToDouble(p -> p.usageInKb().recv().longValue()).sum() / 1024)
					.dataSent(ports.stream().mapToDouble(p -> p.usageInKb().sent().longValue()).sum() / 1024)
					.usagePorts(ports.stream().filter(p -> p.status().equals("Connected")).count());
		}

		/**
		 * Produces "<observer>?sensor=meraki.<serial>".
		 */
		private String measurementIdOf(Device d) {
			return context.observer() + "?sensor=" + idOf(d);
		}

		/**
		 * Sums the person count over all camera zones.
		 */
		private Camera measurements(Device d, CameraStatus status) {
			return new Camera(measurementIdOf(d))
					.people(status.zones().values().stream().mapToInt(Person::person).sum());
		}

		private ApplianceAssertion assertion(Device d) {
			final Appliance appliance = terminal.master().appliance(idOf(d));
			ApplianceAssertion assertion = new ApplianceAssertion(context.observer() + ".meraki" + "?sensor=" + idOf(d), idOf(d))
					.sn(d.serial())
					.ip(d.lanIp() != null ? List.of(d.lanIp()) : null)
					.model(classify(d))
					.tags(tags(d, appliance))
					.observer(context.observer())
					.label("Meraki " + d.serial());
			Message message = assertion.toMessage();
			// Firmware is left out when the device reports "Not running configured version", and
			// address when it is blank.
			if (!d.firmware().equals("Not running configured version")) message.set("firmware", d.firmware());
			if (d.address() != null && !d.address().trim().isEmpty()) message.set("address", d.address());
			message.set("mac", d.mac());
			return assertion;
		}

		/**
		 * With no known appliance, the only tag is the product type. Otherwise the existing tags
		 * are deduplicated and the product type is appended if missing, e.g. ["a","a"] with camera
		 * gives ["a","camera"].
		 */
		private static List<String> tags(Device d, Appliance appliance) {
			if (appliance == null) return List.of(d.productType());
			if (appliance.tags().contains(d.productType())) return appliance.tags().stream().distinct().toList();
			return Stream.concat(appliance.tags().stream(), Stream.of(d.productType())).distinct().toList();
		}

		private static String idOf(Device d) {
			return MERAKI_PREFIX + d.serial();
		}

		private String classify(Device d) {
			String classified = modelClassifier.classify(d.model());
			// The fallback joins the hyphenated product type, ".cisco." and the lowercased model
			// with hyphens turned into dots, e.g. cellularGateway with MG21-E gives
			// "cellular-gateway.cisco.mg21.e".
			return classified == null || classified.isEmpty() ? convertCamelToHyphen(d.productType()) + ".cisco." + d.model().toLowerCase().replace("-", ".") : classified;
		}

		private void save(List<? extends ApplianceAssertion> assertions) {
			// Only enabled assertions are stored, but the id set below includes disabled ones, so
			// their existing keys are not pruned.
			assertions.stream().filter(ApplianceAssertion::enabled).forEach(a -> store.put(a.id(), withOutTs(a.toMessage())));
			Set<String> ids = assertions.stream().map(ApplianceAssertion::id).collect(Collectors.toSet());
			// Drops stored entries whose id, after removing "meraki-activity#" and a status key's
			// group from its NUL on, is not among this run's assertions.
			store.keys().filter(k -> !ids.contains(k.replace("meraki-activity#", "").split("\0")[0])).forEach(store::remove);
		}

		private void save(Stream<Status> statusStream) {
			statusStream.forEach(s -> store.put(statusKey(s), withOutTs(s.toMessage())));
		}

		private String last(String id) {
			return store.get(id, String.class);
		}

		/**
		 * Removes the first "ts:" line so the same content compares equal across runs regardless
		 * of timestamp.
		 */
		private String withOutTs(Message message) {
			return message.toString().replaceFirst("\nts:.*\n", "\n");
		}

		private static String statusKey(Status e) {
			// The NUL separator is what lets the assertion save split a key back to its device id.
			return e.observable() + '\0' + e.group();
		}

		/**
		 * E.g. "cellularGateway" becomes "cellular-gateway".
		 */
		public static String convertCamelToHyphen(String camelCase) {
			return camelCase.replaceAll("([a-z])([A-Z])", "$1-$2").toLowerCase();
		}
	}
}
