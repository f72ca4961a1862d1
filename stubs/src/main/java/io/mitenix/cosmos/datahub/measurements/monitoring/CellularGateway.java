// Stand-in for the datahub ontology's CellularGateway measurement (not available).
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class CellularGateway extends MeasurementEvent {

	public CellularGateway(String ss) {
		super("CellularGateway");
		ss(ss);
	}

	public CellularGateway power(double power) {
		message.set("power", power);
		return this;
	}

	public CellularGateway quality(double quality) {
		message.set("quality", quality);
		return this;
	}
}
