package io.mitenix.consul.box.service.requests;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.alexandria.terminal.Connector;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ResetProcessAction;

public class ResetProcessRequest implements Connector.MessageConsumer {

    private final ConsulBox box;

    public ResetProcessRequest(ConsulBox box) {
        this.box = box;
    }

    /**
     * The action's result is sent as text to the callback destination. A failure in parsing, in
     * the action or in sending is logged, and then no reply is sent.
     */
    @Override
    public void accept(String request, String callback) {
        try {
            box.datahubConnector().sendMessage(callback, actionFor(processId(request)).execute().toString());
        } catch (Throwable e) {
            Logger.error(e);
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
