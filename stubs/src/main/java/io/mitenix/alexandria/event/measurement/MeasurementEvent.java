// Stand-in for the alexandria framework's measurement event (not available).
package io.mitenix.alexandria.event.measurement;

import io.mitenix.alexandria.event.Event;

public class MeasurementEvent extends Event {

	protected MeasurementEvent(String type) {
		super(type);
	}

	protected double number(String name) {
		Double value = message.get(name).asDouble();
		return value == null ? 0 : value;
	}
}
