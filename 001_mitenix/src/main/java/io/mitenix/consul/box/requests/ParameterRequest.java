/*
 * Answers a parameter request. The processId, name and value string properties feed
 * PostProcessParameterAction, and its Boolean result goes back as JSON in a text reply correlated
 * with idOf the request. The request body is not read. An exception from the action is logged to
 * the ROOT logger, and response is then not called.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.PostProcessParameterAction;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Sets the named parameter of the process and replies with the action's Boolean result as JSON.
 */
public class ParameterRequest implements RequestConsumer {
    private ConsulBox box;

    public ParameterRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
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

    private PostProcessParameterAction actionFor(Message message) {
        PostProcessParameterAction action = new PostProcessParameterAction();
        action.box = box;
        try {
            // processId goes into the action's process field. getStringProperty returns null for
            // an absent property, and the action receives that null.
            action.process = message.getStringProperty("processId");
            action.name = message.getStringProperty("name");
            action.value = message.getStringProperty("value");
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    private Message responseMessage(Session session, String responseId, Boolean response) {
        try {
            final TextMessage message = session.createTextMessage();
            message.setJMSCorrelationID(responseId);
            // Gson writes the result as true or false, or null when the result is null.
            message.setText(new Gson().toJson(response));
            return message;
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            return null;
        }
    }

}
