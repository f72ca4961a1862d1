// Stand-in for the datahub ontology's Switch measurement (not available).
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class Switch extends MeasurementEvent {

	public Switch(String ss) {
		super("Switch");
		ss(ss);
	}

	public Switch clients(int clients) {
		message.set("clients", clients);
		return this;
	}

	public Switch dataReceived(double dataReceived) {
		message.set("dataReceived", dataReceived);
		return this;
	}

	public Switch dataSent(double dataSent) {
		message.set("dataSent", dataSent);
		return this;
	}

	public Switch usagePorts(long usagePorts) {
		message.set("usagePorts", usagePorts);
		return this;
	}
}
