// Stand-in for the activity host's request handler (not available): answers the datahub requests sent to its key.
package io.mitenix.consul.terminal;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

public interface RequestAttendant {
	String id();

	Object responseTo(Message request);

	boolean isAvailable(Message message);

	/**
	 * The request's property of that name, null when it has none.
	 */
	default String parameter(Message message, String name) throws JMSException {
		return message.getStringProperty(name);
	}

	record RequestResult(boolean success, String message) {
	}
}
