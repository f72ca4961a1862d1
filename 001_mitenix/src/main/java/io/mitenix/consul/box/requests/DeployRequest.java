/*
 * Answers a deploy request. The JSON body becomes a ProcessSchema, which is mapped to a Deploy for
 * DeployAction. Its DeployResult is mapped back to the schema type and sent as JSON in a text
 * reply correlated with idOf the request. An exception from parsing, the action or the mapping is
 * logged to the ROOT logger, and response is then not called.
 */
package io.mitenix.consul.box.requests;

import com.google.gson.Gson;

import io.mitenix.alexandria.jms.RequestConsumer;
import io.mitenix.cesar.datahub.events.Deploy;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.DeployAction;
import io.mitenix.consul.box.schemas.DeployResult;
import io.mitenix.consul.box.schemas.ProcessSchema;

import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.slf4j.LoggerFactory;

/**
 * Deploys the ProcessSchema carried as JSON in the request body and replies with the DeployResult.
 */
public class DeployRequest implements RequestConsumer {
    private ConsulBox box;

    public DeployRequest(ConsulBox box) {
        this.box = box;
    }

    @Override
    public void consume(Session session, Message request) {
        try {
            // The arguments are evaluated first, so the action runs and its result is converted
            // before response is called.
            response(session,
                    replyTo(request),
                    responseMessage(session,
                            idOf(request),
                            schemaOf(actionFor(request).execute())));
        } catch (Throwable e) {
            // Catches Throwable, so errors such as a non-text request or a null list in the schema
            // stop here instead of leaving consume.
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
    }

    private DeployAction actionFor(Message message) {
        DeployAction action = new DeployAction();
        action.box = box;
        try {
            // A non-text message throws ClassCastException, which this catch does not handle. A
            // JMSException leaves deploy unset, and the action is still returned and run.
            action.deploy = deployOf(new Gson().fromJson(((TextMessage) message).getText(), ProcessSchema.class));
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
        }
        return action;
    }

    private Deploy deployOf(ProcessSchema schema) {
        // Empty classpathPrefix and mainClass become null, so an empty field and an absent one
        // read the same in the Deploy. Artifactories carry id, url, user and password.
        return new Deploy().id(schema.id()).artifact(schema.artifact())
                .classpathPrefix("".equals(schema.classpathPrefix()) ? null : schema.classpathPrefix()).mainClass("".equals(schema.mainClass()) ? null : schema.mainClass())
                .jVMParameterList(schema.jvmParameters().stream().map(v -> new Deploy.JVMParameter().value(v)).collect(Collectors.toList()))
                .parameterList(schema.parameterList().stream().map(p -> new Deploy.Parameter().name(p.name()).value(p.value())).collect(Collectors.toList()))
                .artifactoryList(schema.artifactoryList().stream().map(a -> new Deploy.Artifactory().id(a.id()).url(a.url()).user(a.user()).password(a.password())).collect(Collectors.toList()));
    }

    private DeployResult schemaOf(io.mitenix.cesar.datahub.events.DeployResult result) {
        // Copies success, remarks, debugPort and managementPort from the event into the reply
        // schema.
        return new DeployResult().success(result.success()).remarks(result.remarks()).debugPort(result.debugPort()).managementPort(result.managementPort());
    }

    private Message responseMessage(Session session, String responseId, DeployResult response) {
        try {
            final TextMessage message = session.createTextMessage();
            // The correlation id is idOf the request, which lets the requester match the reply.
            message.setJMSCorrelationID(responseId);
            message.setText(new Gson().toJson(response));
            return message;
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            // Returns null after logging the error.
            return null;
        }
    }

}
