/*
 * Handles the debug request. It reads processId from the first message of the request text, runs a
 * DebugProcessAction for it against the box and returns the result's text. Any failure, including
 * a missing processId, is logged, and its exception message, possibly null, becomes the reply.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.DebugProcessAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class DebugProcessRequest implements RequestAttendant {

	private final ConsulBox box;

	public DebugProcessRequest(ConsulBox box) {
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

	private DebugProcessAction actionFor(String processId) {
		DebugProcessAction action = new DebugProcessAction();
		action.box = box;
		action.processId = processId;
		return action;
	}
}
