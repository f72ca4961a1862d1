// Stand-in for the datahub ontology's Camera measurement (not available).
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class Camera extends MeasurementEvent {

	public Camera(String ss) {
		super("Camera");
		ss(ss);
	}

	public Camera people(int people) {
		message.set("people", people);
		return this;
	}
}
