/*
 * Handles the processLog request. It reads processId from the first message of the request text,
 * runs a ProcessLogAction for that process and returns the result's text. Exceptions are logged
 * and their message is returned as the reply, so the caller receives the error text.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessLogAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class ProcessLogRequest implements RequestAttendant {

	private final ConsulBox box;

	public ProcessLogRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			return actionFor(processId(request)).execute().toString();
		} catch (Throwable e) {
			Logger.error(e);
			return e.getMessage();
		}
	}

	private String processId(String request) {
		return new MessageReader(request).next().get("processId").asString();
	}

	private ProcessLogAction actionFor(String processId) {
		ProcessLogAction action = new ProcessLogAction();
		action.box = box;
		action.processId = processId;
		return action;
	}
}
