package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ResetProcessAction;
import io.mitenix.consul.box.service.RequestAttendant;

public class ResetProcessRequest implements RequestAttendant {

    private final ConsulBox box;

    public ResetProcessRequest(ConsulBox box) {
        this.box = box;
    }

    /**
     * The action's result is the reply text. A failure in parsing or in the action is logged, and
     * its message is the reply.
     */
    @Override
    public String responseTo(String request) {
        try {
            return actionFor(processId(request)).execute().toString();
        } catch (Throwable e) {
            Logger.error(e);
            return e.getMessage();
        }
    }

    /**
     * Only the first message in the request is read; its processId attribute must be present.
     */
    private String processId(String request) {
        return new MessageReader(request).next().get("processId").asString();
    }

    private ResetProcessAction actionFor(String processId) {
        ResetProcessAction action = new ResetProcessAction();
        action.box = box;
        action.processId = processId;
        return action;
    }

}
