// Stand-in for the alexandria framework's measurement event (not available).
package io.mitenix.alexandria.event.measurement;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

public class MeasurementEvent extends Event {

	protected MeasurementEvent(String type) {
		super(type);
	}

	public MeasurementEvent(Message message) {
		super(message);
	}
}
