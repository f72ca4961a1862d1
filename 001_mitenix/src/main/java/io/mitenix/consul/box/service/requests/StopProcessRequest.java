/*
 * Handles the stop request. It reads processId from the first message of the request text, runs a
 * StopProcessAction for that process against the box and returns the result's text. Any failure,
 * including a missing processId, is logged and answered with its exception message, possibly null.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.StopProcessAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class StopProcessRequest implements RequestAttendant {

	private final ConsulBox box;

	public StopProcessRequest(ConsulBox box) {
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

	private StopProcessAction actionFor(String processId) {
		StopProcessAction action = new StopProcessAction();
		action.box = box;
		action.processId = processId;
		return action;
	}
}
