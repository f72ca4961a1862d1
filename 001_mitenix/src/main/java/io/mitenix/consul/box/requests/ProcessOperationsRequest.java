/*
 * Serves requests for the operations available on a process. actionFor copies the processId
 * property into a ProcessOperationsAction, and consume runs it. schemasOf turns each entry of the
 * returned list into a schema Operation. The result is serialized by Gson and sent, correlated
 * with the request id, to the reply destination obtained through RequestConsumer. Any Throwable is
 * logged and ends handling of that message.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.cesar.datahub.events.Operations;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessOperationsAction;
import io.mitenix.consul.box.schemas.Operation;

import java.util.List;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Replies with the list of operations the action returns for the given process, as a
 * JSON array.
 */
public class ProcessOperationsRequest implements RequestConsumer {
    /**
     * Given to every action this handler builds.
     */
    private ConsulBox box;

    public ProcessOperationsRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            response(session,
                    replyTo(request),
                    responseMessage(session,
                            idOf(request),
                            schemasOf(actionFor(request).execute())));
        } catch (Throwable e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
    }

    private ProcessOperationsAction actionFor(Message message) {
        ProcessOperationsAction action = new ProcessOperationsAction();
        action.box = box;
        try {
            // A JMSException is logged and the action is returned without processId, still to be
            // executed.
            action.processId = message.getStringProperty("processId");
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    /**
     * Keeps list order and copies name, description and parameters of each entry; an empty list
     * gives the JSON text [].
     */
    private List<Operation> schemasOf(Operations operations) {
        return operations.operationList().stream().map(o -> new Operation().name(o.name()).description(o.description()).parameters(o.parameters())).collect(Collectors.toList());
    }

    /**
     * Gson serializes the list element by element; if the message cannot be created, null is
     * returned and handed to response.
     */
    private Message responseMessage(Session session, String responseId, List<Operation> response) {
        try {
            final TextMessage message = session.createTextMessage();
            message.setJMSCorrelationID(responseId);
            message.setText(new Gson().toJson(response));
            return message;
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            return null;
        }
    }

}
