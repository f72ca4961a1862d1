/*
 * Handles the retract request. It reads processId from the first message of the request text, runs
 * a RetractAction for it against the box and returns the result's text.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.RetractAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class RetractRequest implements RequestAttendant {

	private final ConsulBox box;

	public RetractRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			return actionFor(processId(request)).execute().toString();
		} catch (Throwable e) {
			Logger.error(e);
			// Unlike most process handlers, a failure is logged and answered with an empty string
			// rather than the exception message.
			return "";
		}
	}

	private String processId(String request) {
		return new MessageReader(request).next().get("processId").asString();
	}

	private RetractAction actionFor(String processId) {
		RetractAction action = new RetractAction();
		action.box = box;
		action.processId = processId;
		return action;
	}
}
