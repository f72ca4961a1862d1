/*
 * Receives JMS requests for this server and routes each one to a RequestAttendant chosen by the
 * message's request property. It sends the attendant's text back to the sender's reply-to
 * destination. The handler runs on the consumer's thread. Its reply is wrapped in a new message
 * that carries the request's correlation id, and that message is sent on a separate thread.
 */
package io.mitenix.consul.box.service;

import io.mitenix.alexandria.jms.MessageWriter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.DatahubConnector;
import io.mitenix.consul.box.service.requests.DebugProcessRequest;
import io.mitenix.consul.box.service.requests.DeployRequest;
import io.mitenix.consul.box.service.requests.ParameterRequest;
import io.mitenix.consul.box.service.requests.ProcessLogRequest;
import io.mitenix.consul.box.service.requests.ProcessOperationRequest;
import io.mitenix.consul.box.service.requests.ProcessOperationsRequest;
import io.mitenix.consul.box.service.requests.ProcessStatusRequest;
import io.mitenix.consul.box.service.requests.RebootRequest;
import io.mitenix.consul.box.service.requests.ResetProcessRequest;
import io.mitenix.consul.box.service.requests.RestartProcessRequest;
import io.mitenix.consul.box.service.requests.RetractRequest;
import io.mitenix.consul.box.service.requests.StartProcessRequest;
import io.mitenix.consul.box.service.requests.StatusRequest;
import io.mitenix.consul.box.service.requests.StopProcessRequest;
import io.mitenix.consul.box.service.requests.UpgradeRequest;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

public class ConsulJmsService {

	private final DatahubConnector connector;
	/**
	 * Maps each request name to its handler. It is filled here before the consumer is subscribed
	 * below.
	 */
	Map<String, RequestAttendant> actions = new HashMap<>();

	public ConsulJmsService(DatahubConnector connector, ConsulBox box) {
		this.connector = connector;
		this.actions.put("status", new StatusRequest(box));
		this.actions.put("reboot", new RebootRequest(box));
		this.actions.put("deploy", new DeployRequest(box));
		this.actions.put("retract", new RetractRequest(box));
		this.actions.put("upgrade", new UpgradeRequest(box));
		this.actions.put("start", new StartProcessRequest(box));
		this.actions.put("stop", new StopProcessRequest(box));
		this.actions.put("debug", new DebugProcessRequest(box));
		this.actions.put("restart", new RestartProcessRequest(box));
		this.actions.put("reset", new ResetProcessRequest(box));
		this.actions.put("parameter", new ParameterRequest(box));
		this.actions.put("processStatus", new ProcessStatusRequest(box));
		this.actions.put("processLog", new ProcessLogRequest(box));
		this.actions.put("processOperation", new ProcessOperationRequest(box));
		this.actions.put("processOperations", new ProcessOperationsRequest(box));
		// Subscribed last, so every handler is registered before the first message can be
		// dispatched. For example, server id b1 listens on service.consul.b1.request.
		connector.createServiceConsumer("service.consul." + box.serverId() + ".request", this::response);
	}

	private void response(Message m) {
		try {
			// Arguments evaluate left to right: reply-to, correlation id, handler lookup, body
			// text, then the handler call. A JMSException from the header reads is rethrown
			// unchecked.
			response(m.getJMSReplyTo(), message(m.getJMSCorrelationID(), action(m).responseTo(getText(m))));
		} catch (JMSException e) {
			throw new RuntimeException(e);
		}
	}

	private void response(Destination destination, Message msg) {
		// Each reply gets its own new thread, so the consumer callback returns without waiting for
		// the send.
		new Thread(() -> connector.serviceResponse(destination, msg)).start();
	}

	private Message message(String messageId, String response) {
		try {
			Message msg = MessageWriter.write(response);
			msg.setJMSCorrelationID(messageId);
			return msg;
		} catch (JMSException e) {
			Logger.error(e);
		}
		// When writing fails, the error is logged and null is passed on as the reply message.
		return null;
	}

	private String getText(Message m) {
		try {
			// The body must be a TextMessage. Any other type makes this cast throw
			// ClassCastException, which this method does not catch.
			return ((TextMessage) m).getText();
		} catch (JMSException e) {
			Logger.error(e);
		}
		return "";
	}

	private RequestAttendant action(Message m) {
		try {
			RequestAttendant attendant = actions.get(m.getStringProperty("request"));
			if (attendant != null) return attendant;
		} catch (JMSException e) {
			Logger.error(e);
		}
		// An unknown or missing request name, or a failed property read, gets a handler that
		// answers operation not found whatever the body.
		return request -> "operation not found";
	}
}
