// Stand-in for the datahub ontology's Computer measurement (not available): the figures of one machine.
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class Computer extends MeasurementEvent {

	public Computer(String ss) {
		super("Computer");
		ss(ss);
	}

	public double usageRAM() {
		return number("usageRAM");
	}

	public Computer usageRAM(double usageRAM) {
		message.set("usageRAM", usageRAM);
		return this;
	}

	public double usageHDD() {
		return number("usageHDD");
	}

	public Computer usageHDD(double usageHDD) {
		message.set("usageHDD", usageHDD);
		return this;
	}

	public double usageCPU() {
		return number("usageCPU");
	}

	public Computer usageCPU(double usageCPU) {
		message.set("usageCPU", usageCPU);
		return this;
	}

	public Computer usageSystem(double usageSystem) {
		message.set("usageSystem", usageSystem);
		return this;
	}

	public double usageFiles() {
		return number("usageFiles");
	}

	public Computer usageFiles(double usageFiles) {
		message.set("usageFiles", usageFiles);
		return this;
	}

	public double usageThreads() {
		return number("usageThreads");
	}

	public Computer usageThreads(int usageThreads) {
		message.set("usageThreads", usageThreads);
		return this;
	}

	public double temperatureKernel() {
		return number("temperatureKernel");
	}

	public Computer temperatureKernel(double temperatureKernel) {
		message.set("temperatureKernel", temperatureKernel);
		return this;
	}

	public double temperatureExternal() {
		return number("temperatureExternal");
	}

	public double dataReceived() {
		return number("dataReceived");
	}

	public Computer dataReceived(double dataReceived) {
		message.set("dataReceived", dataReceived);
		return this;
	}

	public double dataSent() {
		return number("dataSent");
	}

	public Computer dataSent(double dataSent) {
		message.set("dataSent", dataSent);
		return this;
	}

	public Computer applicationsUnknown(double applicationsUnknown) {
		message.set("applicationsUnknown", applicationsUnknown);
		return this;
	}

	public Computer applicationsSystem(long applicationsSystem) {
		message.set("applicationsSystem", applicationsSystem);
		return this;
	}

	public Computer applicationsKnown(double applicationsKnown) {
		message.set("applicationsKnown", applicationsKnown);
		return this;
	}
}
