/*
 * Answers a status request with the host's current ServerStatus. StatusAction measures it,
 * schemaOf copies it into the reply schema, and the JSON goes back in a text reply correlated with
 * idOf the request. An exception from the measurement or the copy is logged to the ROOT logger,
 * and response is then not called.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.StatusAction;
import io.mitenix.consul.box.schemas.ServerStatus;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Replies with the server's status as a JSON ServerStatus; the request body and properties are ignored.
 */
public class StatusRequest implements RequestConsumer {
    private ConsulBox box;

    public StatusRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            response(session,
                    replyTo(request),
                    responseMessage(session,
                            idOf(request),
                            schemaOf(actionFor(request).execute())));
        } catch (Throwable e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
    }

    /**
     * The message is not read, since the action needs only the box.
     */
    private StatusAction actionFor(Message message) {
        StatusAction action = new StatusAction();
        action.box = box;
        return action;
    }

    private ServerStatus schemaOf(io.mitenix.cesar.datahub.events.consul.server.ServerStatus status) {
        // Only ts, cpu, memory, hdd and the serverId, as id, are copied. The received and sent
        // megabytes that StatusAction measures are left out of the reply.
        return new ServerStatus().ts(status.ts()).id(status.serverId()).cpu(status.cpu()).memory(status.memory()).hdd(status.hdd());
    }

    private Message responseMessage(Session session, String responseId, ServerStatus response) {
        try {
            final TextMessage message = session.createTextMessage();
            message.setJMSCorrelationID(responseId);
            message.setText(new Gson().toJson(response));
            return message;
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            // On a JMSException while building the reply, null is returned after logging.
            return null;
        }
    }

}
