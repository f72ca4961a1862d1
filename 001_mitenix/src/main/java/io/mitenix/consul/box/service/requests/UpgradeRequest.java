/*
 * Handles the upgrade request by running an UpgradeAction on the box. The request body is not
 * read.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.UpgradeAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class UpgradeRequest implements RequestAttendant {

	private final ConsulBox box;

	public UpgradeRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			return actionFor().execute().toString();
		} catch (Throwable e) {
			Logger.error(e);
			// Failures are logged and answered with the exception message, which may be null.
			return e.getMessage();
		}
	}

	private UpgradeAction actionFor() {
		UpgradeAction action = new UpgradeAction();
		action.box = box;
		return action;
	}
}
