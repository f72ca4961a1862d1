/*
 * Builds one Computer measurement for the host from the operating system's current measurements
 * and process list, identified as observer?sensor=hostName. Network figures are deltas against the
 * previous Consumption sample. Application counts split the processes into OS, unknown and known
 * by their tags. Any failure is logged and yields null instead of a measurement.
 */
package io.mitenix.consul.monitoringactivity.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class ComputerMeasurementAction {

	private final String observer;
	private final Activity.System.OperatingSystem os;
	private final String hostName;
	private final Map<String, String> tags;
	private final Consumption last;
	private final Activity.System system;

	public ComputerMeasurementAction(String observer, Activity.System system, String hostName, Map<String, String> tags, Consumption last) throws Exception {
		this.observer = observer;
		this.os = system.operatingSystem();
		this.system = system;
		this.hostName = hostName;
		this.tags = tags;
		this.last = last;
	}


	public Computer execute() {
		try {
			Activity.System.Measurements measurements = os.measurements();
			final List<? extends Activity.System.OSProcess> processes = os.processes();
			return new Computer(observer + "?sensor=" + hostName)
					.usageRAM(measurements.usageRAM())
					.usageHDD(measurements.usageHDD())
					.usageCPU(Math.max(0d, measurements.usageCPU()))
					.usageSystem(measurements.usageSystem())
					.usageFiles(measurements.usageFiles())
					.usageThreads((int) measurements.usageThreads())
					.temperatureKernel(measurements.temperatureKernel())
					.dataReceived(measurements.dataReceived() - (last != null ? last.dataReceived() : 0.0))
					.dataSent(measurements.dataSent() - (last != null ? last.dataSent() : 0.0))
					.applicationsUnknown(unknownApplications(processes))
					.applicationsSystem(systemApplications(processes))
					.applicationsKnown(knownApplications(processes));
		} catch (Throwable e) {
			Logger.error(e);
			return null;
		}
	}

	/**
	 * Counts processes, not distinct names, so several instances of one OS program each count.
	 */
	private static long systemApplications(List<? extends Activity.System.OSProcess> processes) {
		return processes.stream().filter(Activity.System.OSProcess::isOSProcess).count();
	}

	private double unknownApplications(List<? extends Activity.System.OSProcess> processes) {
		// Counts distinct process names tagged unknown, while knownApplications counts every other
		// name, including names with no tag. For names java, java, nginx and sshd with tags
		// {nginx=unknown}, unknown is 1 and known is 2.
		return processesNames(processes).filter(p -> "unknown".equals(tags.get(p))).count();
	}

	private double knownApplications(List<? extends Activity.System.OSProcess> processes) {
		return processesNames(processes).filter(p -> !"unknown".equals(tags.get(p))).count();
	}

	private Stream<String> processesNames(List<? extends Activity.System.OSProcess> processes) {
		try {
			return processes.stream().map(Activity.System.OSProcess::name).distinct();
		} catch (Exception e) {
			Logger.error(e);
			return Stream.of();
		}
	}

}
