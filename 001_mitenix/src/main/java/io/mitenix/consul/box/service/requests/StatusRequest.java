/*
 * Handles the status request by running a StatusAction on the box. The request body is ignored.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.StatusAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class StatusRequest implements RequestAttendant {

	private final ConsulBox box;

	public StatusRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			return actionFor().execute().toString();
		} catch (Throwable e) {
			Logger.error(e);
			// A failure is logged and answered with an empty string, not the exception message.
			return "";
		}
	}

	private StatusAction actionFor() {
		StatusAction action = new StatusAction();
		action.box = box;
		return action;
	}
}
