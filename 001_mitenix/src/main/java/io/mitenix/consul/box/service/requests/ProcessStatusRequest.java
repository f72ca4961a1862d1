/*
 * Handles the processStatus request. It reads processId from the first message of the request
 * text, runs a ProcessStatusAction and replies with the text of the status it returns.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.cesar.datahub.events.consul.process.ProcessStatus;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessStatusAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class ProcessStatusRequest implements RequestAttendant {

	private final ConsulBox box;

	public ProcessStatusRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			// This ProcessStatus is the imported datahub event type, not the class in the schemas
			// package.
			ProcessStatus status = actionFor(processId(request)).execute();
			return status.toString();
		} catch (Throwable e) {
			// Errors are logged and answered with their exception message, which may be null.
			Logger.error(e);
			return e.getMessage();
		}
	}

	private String processId(String request) {
		return new MessageReader(request).next().get("processId").asString();
	}

	private ProcessStatusAction actionFor(String processId) {
		ProcessStatusAction action = new ProcessStatusAction();
		action.box = box;
		action.processId = processId;
		return action;
	}
}
