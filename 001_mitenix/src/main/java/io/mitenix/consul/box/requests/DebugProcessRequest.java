/*
 * Handles debug-process requests. consume builds a DebugProcessAction from the message's processId
 * and port properties, runs it, and sends its Boolean result as JSON text correlated with the
 * request's id. replyTo, idOf and response come from RequestConsumer. Any Throwable along the way
 * is logged and ends handling of that message.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.DebugProcessAction;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

public class DebugProcessRequest implements RequestConsumer {
    private ConsulBox box;

    public DebugProcessRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        // Arguments are evaluated left to right, so the reply destination and id are read before
        // the action runs. A throw from execute leaves response uncalled.
        try {
            response(session,
                    replyTo(request),
                    responseMessage(session,
                            idOf(request),
                            actionFor(request).execute()));
        } catch (Throwable e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
    }

    private DebugProcessAction actionFor(Message message) {
        DebugProcessAction action = new DebugProcessAction();
        action.box = box;
        try {
            action.processId = message.getStringProperty("processId");
            // JMS converts a string property such as "5005" to an int. A missing port throws
            // NumberFormatException, which escapes this catch and is logged by consume instead.
            action.port = message.getIntProperty("port");
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    /**
     * Gson writes true, false or null for the Boolean. If the message cannot be built, null is
     * returned and handed to response.
     */
    private Message responseMessage(Session session, String responseId, Boolean response) {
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
