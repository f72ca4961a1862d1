package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessStatusAction;
import io.mitenix.consul.box.schemas.ProcessStatus;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Replies with the ProcessStatus the action returns for the given project and process.
 */
public class ProcessStatusRequest implements RequestConsumer {
    private ConsulBox box;

    public ProcessStatusRequest(ConsulBox box) {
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

    private ProcessStatusAction actionFor(Message message) {
        ProcessStatusAction action = new ProcessStatusAction();
        action.box = box;
        try {
            // Absent properties come back as null and reach the action unchecked.
            action.project = message.getStringProperty("project");
            action.processId = message.getStringProperty("processId");
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    private Message responseMessage(Session session, String responseId, ProcessStatus response) {
        try {
            final TextMessage message = session.createTextMessage();
            // The reply is matched to its request through this correlation id.
            message.setJMSCorrelationID(responseId);
            message.setText(new Gson().toJson(response));
            return message;
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            return null;
        }
    }

}
