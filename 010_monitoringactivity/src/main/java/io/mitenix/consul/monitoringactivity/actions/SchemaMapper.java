/*
 * Turns a group of operating-system processes that make up one application into an application
 * assertion and a resource measurement. map builds a fresh assertion and fills it from the group.
 * mapMeasurement sums or averages the group's usage and reports disk reads and writes as the
 * change since its previous call. Between scheduled runs, each application's last totals are kept
 * in the Activity.Store under its id plus STATUS_SUFFIX.
 */
package io.mitenix.consul.monitoringactivity.actions;

import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.Activity.System;
import io.mitenix.consul.framework.Activity.System.OSProcess;
import io.mitenix.consul.monitoringactivity.model.AppConsumption;
import io.mitenix.cosmos.datahub.measurements.monitoring.Application;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static io.mitenix.consul.framework.utils.Utils.inMb;

public class SchemaMapper {

	public static final String UNKNOWN = "unknown";
	/**
	 * The NUL character keeps these keys apart from plain application names and from the \0line
	 * keys held in the same store.
	 */
	public static final String STATUS_SUFFIX = "\0status";
	private final String hostName;
	private final String observer;
	private final Activity.Store store;
	private final Map<String, String> tags;

	public SchemaMapper(String hostName, String observer, Activity.Store store, Map<String, String> tags) {
		this.hostName = hostName;
		this.observer = observer;
		this.store = store;
		this.tags = tags;
	}

	/**
	 * Expects a non-empty list, and the first process names the application. For observer "obs",
	 * host "h1" and process "nginx", the assertion gets the id "obs.h1.nginx", with "h1.nginx" as
	 * its second argument.
	 */
	public ApplicationAssertion map(String observer, String hostName, List<OSProcess> ps) {
		String id = hostName + "." + ps.get(0).name();
		ApplicationAssertion assertion = new ApplicationAssertion(observer + "." + id, id).name(ps.get(0).name());
		return fill(assertion, hostName, ps);
	}

	public ApplicationAssertion fill(ApplicationAssertion app, String computerName, List<OSProcess> ps) {
		// The earliest-started process stands for the group and supplies start time, user, state
		// and command line, while pids come from every process. The state is matched to
		// ApplicationAssertion.State by enum name, so an unmatched name throws. The observer
		// written here is the constructor's field, not the one passed to map.
		OSProcess p = ps.stream().min(Comparator.comparing(OSProcess::startTime)).get();
		OSProcess serviceProcess = ps.stream().filter(OSProcess::isSystemService).findFirst().orElse(null);
		return app.startingTime(Instant.ofEpochMilli(p.startTime()))
				.user(p.user())
				.pids(ps.stream().map(OSProcess::processID).toList())
				.state(ApplicationAssertion.State.valueOf(p.state().name()))
				.commandLine(p.commandLine())
				.systemService(serviceProcess == null ? null : serviceProcess.systemServiceName())
				.tags(List.of(tags.getOrDefault(app.name(), UNKNOWN)))
				.container(computerName)
				.observer(observer)
				.model(app instanceof ApplicationJavaAssertion ? "application.java" : "application")
				.label(app.name())
				;
	}

	public Application mapMeasurement(List<OSProcess> ps, ApplicationJavaAssertion javaApp, System system) {
		// This id must equal the one used on earlier runs, because it keys the stored totals that
		// the deltas below subtract.
		String id = javaApp != null ? javaApp.id() : hostName + "." + ps.get(0).name();
		AppConsumption lastStatus = lastConsumption(id);
		// Deltas are current totals minus stored totals. For example, 120 MB stored and 150 MB now
		// gives 30; with nothing stored, the full total is reported; totals below the stored ones
		// (the app's processes restarted) give 0.
		long totalDataRead = inMb(ps.stream().mapToLong(OSProcess::bytesRead).sum());
		long totalDataWritten = inMb(ps.stream().mapToLong(OSProcess::bytesWritten).sum());
		// CPU is each process's kernel plus user time as a percentage of its up time, averaged
		// over the group. For example, 200 + 800 over 10000 gives 10.0.
		Application appStatus = new Application(observer +"?sensor="+ id)
				.usageRAM(inMb(ps.stream().mapToLong(OSProcess::residentSetSize).sum()))
				.usageCPU(format(ps.stream().mapToDouble(p -> (100.0 * (p.kernelTime() + p.userTime()) / p.upTime())).average().getAsDouble()))
				.usageThreads(ps.stream().mapToLong(OSProcess::threadCount).sum())
				.usageFiles(ps.stream().mapToLong(OSProcess::openFiles).sum())
				.dataRead(Math.max(0, totalDataRead - (lastStatus == null ? 0 : lastStatus.dataRead())))
				.dataWritten(Math.max(0, totalDataWritten - (lastStatus == null ? 0 : lastStatus.dataWritten())));
		// Stores the totals rather than the deltas just reported, so the next call subtracts from
		// them.
		save(id, appStatus, totalDataRead, totalDataWritten );
		return appStatus;
	}

	private double percentage(long count, System system) {
		return (double)count / system.ram().capacityMB() * 100l;
	}

	private void save(String id, Application appStatus, long totalDataRead, long totalDataWritten) {
		store.put(id + STATUS_SUFFIX, new AppConsumption(appStatus.ts(),
				appStatus.usageRAM(), appStatus.usageCPU(),
				(int)appStatus.usageFiles(), (int)appStatus.usageThreads(),
				totalDataRead, totalDataWritten));
	}

	private AppConsumption lastConsumption(String id) {
		return store.get(id + STATUS_SUFFIX, AppConsumption.class);
	}

	public static Double format(double v) {
		// new BigDecimal(v) takes the exact binary value, and RoundingMode.DOWN truncates toward
		// zero. So 12.34567 becomes 12.3456 and -1.23456 becomes -1.2345. NaN or infinite input
		// throws NumberFormatException.
		return new BigDecimal(v).setScale(4, RoundingMode.DOWN).doubleValue();
	}
}
