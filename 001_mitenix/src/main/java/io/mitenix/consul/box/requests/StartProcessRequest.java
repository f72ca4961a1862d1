/*
 * Handles start requests for one process. consume builds a StartProcessAction carrying the
 * processId property and runs it. The Boolean it returns is sent as JSON in a text message
 * correlated with the request id, to the reply destination from RequestConsumer. Any Throwable is
 * logged and ends handling of that message.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.StartProcessAction;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

public class StartProcessRequest implements RequestConsumer {
    private ConsulBox box;

    public StartProcessRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            // Reply destination and id are read first, then the action executes, then the reply is
            // built.
            response(session,
                    replyTo(request),
                    responseMessage(session,
                            idOf(request),
                            actionFor(request).execute()));
        } catch (Throwable e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
    }

    private StartProcessAction actionFor(Message message) {
        StartProcessAction action = new StartProcessAction();
        action.box = box;
        try {
            // A JMSException is logged and the action is returned without processId.
            action.processId = message.getStringProperty("processId");
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    /**
     * Gson gives true, false or null for the Boolean; on JMSException null goes to response.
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
