/*
 * Each run measures the computer, then each tagged application, then the observer's own process,
 * and publishes every result through the terminal. MeasurementsAction captures the process list
 * once in its constructor, so all three steps in a run see the same snapshot. Runs hold
 * Sentinels.monitor, so they never overlap a status run, and any failure is logged rather than
 * rethrown.
 */
package io.mitenix.consul.monitoringactivity.sentinels;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.Activity.System.OSProcess;
import io.mitenix.consul.monitoringactivity.actions.ApplicationAssertionCollector;
import io.mitenix.consul.monitoringactivity.actions.ComputerMeasurementAction;
import io.mitenix.consul.monitoringactivity.actions.SchemaMapper;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.measurements.monitoring.Application;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.quartz.JobExecutionContext;

public class ScheduleMeasurementsSentinel implements ScheduledTrigger {


	public void execute(JobExecutionContext context) {
		try {
			new MeasurementsAction((Activity.Context) context.getMergedJobDataMap().get("context"),
					(Activity.Store) context.getMergedJobDataMap().get("store"),
					(Map<String, String>) context.getMergedJobDataMap().get("tags")
			).execute();
		} catch (Exception e) {
			Logger.error(e);
		}
	}


	public static class MeasurementsAction {

		public static final String SYSTEM = "System";
		private final Activity.Context context;
		private final Activity.Store store;
		private final Map<String, String> tags;
		/**
		 * This is a snapshot taken at construction, so a process started during the run is not
		 * seen.
		 */
		private final List<? extends Activity.System.OSProcess> processes;
		private final Terminal terminal;
		private final SchemaMapper schemaMapper;
		private final Activity.System.OperatingSystem operatingSystem;

		public MeasurementsAction(Activity.Context context, Activity.Store store, Map<String, String> tags) throws Exception {
			this.context = context;
			this.store = store;
			this.terminal = context.terminal();
			this.tags = tags;
			this.operatingSystem = context.system().operatingSystem();
			this.processes = operatingSystem.processes();
			this.schemaMapper = new SchemaMapper(context.hostName(), context.observer(), store, tags);
		}

		public void execute() {
			synchronized (Sentinels.monitor) {
				try {
					measurements();
				} catch (Throwable e) {
					Logger.error(e);
				}
			}
		}

		private void measurements() throws Exception {
			// The previous "status" is read before it is overwritten below. Reversing the order
			// would compare the measurement with itself.
			// Network figures are stored as totals, since the next run subtracts them.
			Consumption last = store.get("status", Consumption.class);
			Computer computer = new ComputerMeasurementAction(context.observer(), context.system(), context.hostName(),tags, last).execute();
			terminal.publish(computer);
			// Network totals grow by this run's figures. For example, 40 stored plus 5 reported
			// now stores 45.
			store.put("status", new Consumption(computer.ts(), computer.usageRAM(), computer.usageHDD(), computer.usageCPU(), computer.temperatureKernel(), computer.temperatureExternal(), computer.dataReceived() + (last != null ? last.dataReceived() : 0), computer.dataSent() + (last != null ? last.dataSent() : 0), (int) computer.usageFiles(), (int) computer.usageThreads()));
			ApplicationAssertionCollector assertionCollector = new ApplicationAssertionCollector(context, store, tags);
			applicationsMeasurements(assertionCollector.javaApplications()).forEach(terminal::publish);
			ApplicationJavaAssertion observer = assertionCollector.observerAssertion();
			// The observer is measured separately, from the first process whose pid is among its
			// assertion's pids, and is keyed by that assertion's id.
			processes.stream().
					filter(p -> observer.pids().contains(p.processID())).
					findFirst().
					ifPresent(p -> terminal.publish(schemaMapper.mapMeasurement(List.of(p), observer, context.system())));
		}

		public Stream<Application> applicationsMeasurements(List<ApplicationJavaAssertion> javaApps) {
			// Processes are grouped by application name, so several processes with one name become
			// one Application with summed usage. A Java process takes its assertion's name when it
			// matches one.
			Map<String, List<OSProcess>> processes = this.processes.stream().
					filter(p -> !p.isOSProcess()).
					filter(p -> !shouldBeDiscarded(p, javaApps))
					.collect(Collectors.groupingBy(osProcess -> nameOf(osProcess, javaApps)));
			return processes.values().stream().
					map(ps -> schemaMapper.mapMeasurement(ps, javaAssertion(javaApps, ps), context.system()));
		}

		private boolean shouldBeDiscarded(OSProcess p, List<ApplicationJavaAssertion> javaApps) {
			String name = nameOf(p, javaApps);
			// Keeps only names present in tags whose value is neither "unknown" nor "System",
			// compared ignoring case. Names added by the refresh job stay excluded until retagged.
			return !tags.containsKey(name) || SchemaMapper.UNKNOWN.equalsIgnoreCase(tags.get(name)) || SYSTEM.equalsIgnoreCase(tags.get(name));
		}

		private static String nameOf(OSProcess p, List<ApplicationJavaAssertion> javaApps) {
			ApplicationJavaAssertion jp = javaAssertion(javaApps, List.of(p));
			return jp == null ? p.name() : jp.name();
		}

		private static ApplicationJavaAssertion javaAssertion(List<ApplicationJavaAssertion> javaApps, List<OSProcess> ps) {
			// Matches only on an assertion's first pid. With pids [100, 101], a group holding 100
			// matches, while process 101 alone does not and falls back to its OS name.
			return javaApps.stream()
					.filter(jp -> ps.stream().anyMatch(p -> p.processID() == jp.pids().get(0)))
					.findFirst().orElse(null);
		}

	}


}
