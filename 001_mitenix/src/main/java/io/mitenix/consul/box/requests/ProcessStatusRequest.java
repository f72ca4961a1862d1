/*
 * Reads processId from the request and hands it to a GetProcessStatusAction. consume executes it
 * and serializes the returned ProcessStatus to JSON with Gson. The JSON goes into a text message
 * whose correlation id is the request id, sent to the reply destination through RequestConsumer's
 * helpers. Any Throwable is logged and ends handling of that message.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.GetProcessStatusAction;
import io.mitenix.consul.box.schemas.ProcessStatus;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Replies with the ProcessStatus the action returns for the given process.
 */
public class ProcessStatusRequest implements RequestConsumer {
    private ConsulBox box;

    public ProcessStatusRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            // replyTo and idOf are evaluated before the action executes, because arguments run
            // left to right.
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
     * Unlike the other handlers, this one sets the action's field named process, not processId.
     */
    private GetProcessStatusAction actionFor(Message message) {
        GetProcessStatusAction action = new GetProcessStatusAction();
        action.box = box;
        try {
            // An absent property comes back as null and reaches the action unchecked.
            action.process = message.getStringProperty("processId");
        } catch (JMSException e) {
            // A failed read is logged and the action still runs with process unset.
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    /**
     * A null ProcessStatus is written as the JSON text null; a failed message creation returns
     * null to response.
     */
    private Message responseMessage(Session session, String responseId, ProcessStatus response) {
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
