/*
 * Handles the deploy request. It turns the first message of the request text into a Deploy event,
 * runs a DeployAction with it and returns the result as a message string. Errors are logged and
 * answered with their exception message.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.cesar.datahub.events.Deploy;
import io.mitenix.cesar.datahub.events.DeployResult;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.DeployAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class DeployRequest implements RequestAttendant {

	private final ConsulBox box;

	public DeployRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			// While the box is shutting down, no action is built and a failed DeployResult with an
			// explanatory remark is returned instead.
			if (box.isShuttingDown().get())
				return new DeployResult().success(false).remarks("Deploy not processed. Consul is shutting down...").toMessage().toString();
			return actionFor(new Deploy(new MessageReader(request).next())).execute().toMessage().toString();
		} catch (Throwable e) {
			Logger.error(e);
			return e.getMessage();
		}
	}

	private DeployAction actionFor(Deploy deploy) {
		DeployAction action = new DeployAction();
		action.box = box;
		action.deploy = deploy;
		return action;
	}
}
