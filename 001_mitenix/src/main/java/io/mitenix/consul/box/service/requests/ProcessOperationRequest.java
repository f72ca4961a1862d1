/*
 * Handles the processOperation request. The whole first message of the request text becomes an
 * Operations.Operation, which a ProcessOperationAction runs against the box, and the result's text
 * is the reply. Parsing or execution errors are logged and answered with their exception message.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.cesar.datahub.events.Operations;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessOperationAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class ProcessOperationRequest implements RequestAttendant {

	private final ConsulBox box;

	public ProcessOperationRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			return actionFor(new Operations.Operation(new MessageReader(request).next())).execute().toString();
		} catch (Throwable e) {
			Logger.error(e);
			return e.getMessage();
		}
	}

	private ProcessOperationAction actionFor(Operations.Operation operation) {
		ProcessOperationAction action = new ProcessOperationAction();
		action.box = box;
		action.operation = operation;
		return action;
	}
}
