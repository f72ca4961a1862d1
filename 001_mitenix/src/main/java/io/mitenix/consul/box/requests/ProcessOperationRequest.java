/*
 * Runs a single named operation on a process. actionFor takes the process id from the processId
 * property and the operation name and parameters from the JSON body. consume executes the action
 * and wraps its return as the remarks of an OperationResult. That result is sent as JSON,
 * correlated with the request id, to the reply destination from RequestConsumer's helpers. Any
 * Throwable is logged and ends handling of that message.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.cesar.datahub.events.Operations;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessOperationAction;
import io.mitenix.consul.box.schemas.Operation;
import io.mitenix.consul.box.schemas.OperationResult;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

public class ProcessOperationRequest implements RequestConsumer {
    private ConsulBox box;

    public ProcessOperationRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            // OperationResult is built only after execute returns, so a failed execute produces no
            // result.
            response(session,
                    replyTo(request),
                    responseMessage(session,
                            idOf(request),
                            new OperationResult().remarks(actionFor(request).execute())));
        } catch (Throwable e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
    }

    private ProcessOperationAction actionFor(Message message) {
        ProcessOperationAction action = new ProcessOperationAction();
        action.box = box;
        try {
            // A non-text message throws ClassCastException, which this catch misses, so no reply
            // is sent.
            Operation operation = new Gson().fromJson(((TextMessage)message).getText(), Operation.class);
            // Only name and parameters come from the body; the process id always comes from the
            // message property. An empty body makes fromJson return null, so operation.name()
            // throws NullPointerException, which escapes this catch.
            action.operation = new Operations.Operation().processId(message.getStringProperty("processId")).name(operation.name()).parameters(operation.parameters());
        } catch (JMSException e) {
            // A JMSException here leaves action.operation unset.
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    /**
     * A null return from this method is passed on to response.
     */
    private Message responseMessage(Session session, String responseId, OperationResult response) {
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
