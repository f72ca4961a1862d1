/*
 * Answers a reboot request by running RebootAction. It waits for the host's reboot command and
 * reports whether the command exited with 0, and that Boolean is replied as JSON correlated with
 * idOf the request. If the command cannot be started, the exception is logged to the ROOT logger
 * and response is not called.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.RebootAction;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Reboots the server and replies with the action's Boolean result; the request body and
 * properties are ignored.
 */
public class RebootRequest implements RequestConsumer {
    private ConsulBox box;

    public RebootRequest(ConsulBox box) {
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

    /**
     * The message is not read, since the action needs only the box.
     */
    private RebootAction actionFor(Message message) {
        RebootAction action = new RebootAction();
        action.box = box;
        return action;
    }

    /**
     * A JMSException while building the reply is logged and null is returned.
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
