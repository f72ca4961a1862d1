// Stand-in for the datahub ontology's Application measurement (not available): the figures of one application.
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class Application extends MeasurementEvent {

	public Application(String ss) {
		super("Application");
		ss(ss);
	}

	public double usageRAM() {
		return number("usageRAM");
	}

	public Application usageRAM(long usageRAM) {
		message.set("usageRAM", usageRAM);
		return this;
	}

	public double usageCPU() {
		return number("usageCPU");
	}

	public Application usageCPU(Double usageCPU) {
		message.set("usageCPU", usageCPU);
		return this;
	}

	public double usageThreads() {
		return number("usageThreads");
	}

	public Application usageThreads(long usageThreads) {
		message.set("usageThreads", usageThreads);
		return this;
	}

	public double usageFiles() {
		return number("usageFiles");
	}

	public Application usageFiles(long usageFiles) {
		message.set("usageFiles", usageFiles);
		return this;
	}

	public Application dataRead(double dataRead) {
		message.set("dataRead", dataRead);
		return this;
	}

	public Application dataWritten(double dataWritten) {
		message.set("dataWritten", dataWritten);
		return this;
	}
}
