/*
 * Handles the parameter request. The first message of the request text supplies processId, name
 * and value, which are passed to a PostProcessParameterAction whose result text is the reply.
 */
package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.PostProcessParameterAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class ParameterRequest implements RequestAttendant {

	private final ConsulBox box;

	public ParameterRequest(ConsulBox box) {
		this.box = box;
	}

	@Override
	public String responseTo(String request) {
		try {
			Message message = new MessageReader(request).next();
			return actionFor(message.get("processId").asString(), message.get("name").asString(), message.get("value").asString()).execute().toString();
		} catch (Throwable e) {
			Logger.error(e);
			// Any error, such as a missing field or a failed action, is logged, and its exception
			// message, which may be null, becomes the reply.
			return e.getMessage();
		}
	}

	private PostProcessParameterAction actionFor(String processId, String name, String value) {
		PostProcessParameterAction action = new PostProcessParameterAction();
		action.box = box;
		action.process = processId;
		action.name = name;
		action.value = value;
		return action;
	}
}
