/*
 * Answers process-log requests. consume reads processId into a ProcessLogAction and runs it.
 * schemaOf copies the returned datahub ProcessLog into the schema ProcessLog, which is serialized
 * to JSON and sent to the reply destination with the request id as correlation id. Helpers
 * replyTo, idOf and response come from RequestConsumer. Any Throwable is logged and ends handling
 * of that message.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ProcessLogAction;
import io.mitenix.consul.box.schemas.ProcessLog;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

public class ProcessLogRequest implements RequestConsumer {
    private ConsulBox box;

    public ProcessLogRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            // The conversion runs between execute and serialization, so the reply always carries
            // the schema type, never the datahub event.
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
     * If reading processId throws JMSException, it is logged and the action is returned without
     * processId set.
     */
    private ProcessLogAction actionFor(Message message) {
        ProcessLogAction action = new ProcessLogAction();
        action.box = box;
        try {
            action.processId = message.getStringProperty("processId");
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    /**
     * Copies ts, serverId, id and value field by field. A null log throws NullPointerException,
     * which consume logs.
     */
    private ProcessLog schemaOf(io.mitenix.cesar.datahub.events.consul.process.ProcessLog log) {
        return new ProcessLog().ts(log.ts()).serverId(log.serverId()).id(log.id()).value(log.value());
    }

    /**
     * Returns null when the text message cannot be created; that null is passed on to response.
     */
    private Message responseMessage(Session session, String responseId, ProcessLog response) {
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
