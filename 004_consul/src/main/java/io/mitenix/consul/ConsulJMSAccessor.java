/*
 * Sends command requests to a remote service over JMS and hands each JSON reply to a callback
 * supplied by the caller. Each public request method runs the same steps on the shared session. It
 * creates a temporary queue and its consumer, attaches the callback, and builds a TextMessage
 * carrying reply-to and a random correlation ID. A matching fill method then puts the arguments
 * into message properties or a Gson JSON body, and the message goes out through a one-off
 * QueueProducer to a destination named from the server id. The nested response interfaces are
 * MessageListeners whose default onMessage parses the reply text with Gson into the type their
 * callback takes. TemporaryConsumer binds each consumer to its queue, so closing the returned
 * consumer also removes the queue.
 */
package io.mitenix.consul;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.mitenix.consul.schemas.Artifactory;
import io.mitenix.consul.schemas.Operation;
import io.mitenix.consul.schemas.OperationResult;
import io.mitenix.consul.schemas.ServerStatus;
import io.mitenix.consul.schemas.SystemLog;
import io.mitenix.consul.schemas.SystemSchema;
import io.mitenix.consul.schemas.SystemStatus;
import io.mitenix.konos.jms.QueueProducer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TextMessage;

/**
 * Holds no per-request state: everything a request needs is created inside its method, so the only
 * shared things are the session and the server id.
 */
@SuppressWarnings("all")
public class ConsulJMSAccessor {

	/**
	 * Shared by every request: each call creates its queue, consumer, message and producer on it,
	 * and replies arrive through its listeners. JMS sessions are meant for one thread at a time,
	 * so that rule covers this whole accessor.
	 */
	private final Session session;
	/**
	 * Substituted for the {serverID} placeholder in every destination name, so all requests from
	 * one accessor go to the same server.
	 */
	private String serverid;

	/**
	 * Only stores the two references; nothing is created or sent until a request method runs.
	 */
	public ConsulJMSAccessor(Session session, String serverid) {
		this.session = session;
		this.serverid = serverid;
	}

	/**
	 * Every request method follows the same order: temporary queue, consumer, listener, then send.
	 * The listener is attached before the send so a fast reply cannot arrive with nobody
	 * listening. The returned consumer belongs to the caller, and closing it stops delivery of the
	 * reply and deletes the temporary queue.
	 */
	public MessageConsumer status(final StatusResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		// Wrapping the raw consumer is what makes the caller's close() also delete the queue; the
		// wrapper, not the raw consumer, is what gets returned.
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		// The reply destination travels with the request. Because each request gets its own
		// temporary queue, a message arriving on it belongs to that request alone.
		message.setJMSReplyTo(temporaryQueue);
		// Replies are told apart by their temporary queue; none of the response listeners below
		// read this ID back.
		message.setJMSCorrelationID(createRandomString());
		// fillStatus sets nothing, so this request carries only reply-to and correlation ID.
		fillStatus(message);

		// Placeholder replacement builds the destination, e.g. serverid "a1" gives
		// "service.consul.a1.status".
		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.status".replace("{serverID}", serverid));
		producer.produce(message);
		// A producer is opened for the single send and closed right after, so no producer outlives
		// a request.
		producer.close();
		return consumer;
	}

	/**
	 * Sets no properties and no body; status requests take no arguments.
	 */
	private void fillStatus(TextMessage message) throws JMSException {
	}

	/**
	 * Same steps as status on the reboot destination with no arguments; the reply is parsed as a
	 * Boolean by RebootResponse.
	 */
	public MessageConsumer reboot(final RebootResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillReboot(message);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.reboot".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillReboot(TextMessage message) throws JMSException {
	}

	/**
	 * The whole SystemSchema travels as the JSON body, and the reply is a Boolean.
	 */
	public MessageConsumer deploy(final SystemSchema system, final DeployResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillDeploy(message, system);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.deploy".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	/**
	 * Gson leaves out null fields by default, so unset SystemSchema fields are absent from the
	 * JSON rather than written as null.
	 */
	private void fillDeploy(TextMessage message, SystemSchema system) throws JMSException {
		// ARGUMENTS
		message.setText(new Gson().toJson(system));

	}

	/**
	 * Identifies the system only through properties; the body stays empty.
	 */
	public MessageConsumer retract(final String project, final String systemID, final RetractResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillRetract(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.retract".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	/**
	 * Every system-level fill method sets these same two property names, project and systemID, so
	 * a receiver can read them the same way for each such request.
	 */
	private void fillRetract(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}

	/**
	 * Sent to the "upgrade" destination rather than one named after the method; systemOperation
	 * and systemOperations likewise use "operate" and "operations".
	 */
	public MessageConsumer upgradeConsul(final String version, final Artifactory artifactory, final UpgradeConsulResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillUpgradeConsul(message, version, artifactory);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.upgrade".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	/**
	 * Splits its inputs: version goes as a string property and the Artifactory object as the JSON
	 * body.
	 */
	private void fillUpgradeConsul(TextMessage message, String version, Artifactory artifactory) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("version", version);
		message.setText(new Gson().toJson(artifactory));

	}

	/**
	 * Properties-only request like retract, sent to the startSystem destination; Boolean reply.
	 */
	public MessageConsumer startSystem(final String project, final String systemID, final StartSystemResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillStartSystem(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.startSystem".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillStartSystem(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}

	/**
	 * Same shape as startSystem on the stopSystem destination.
	 */
	public MessageConsumer stopSystem(final String project, final String systemID, final StopSystemResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillStopSystem(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.stopSystem".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillStopSystem(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}

	/**
	 * Like startSystem but with a port as well, sent as an int property.
	 */
	public MessageConsumer debugSystem(final String project, final String systemID, final Integer port, final DebugSystemResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillDebugSystem(message, project, systemID, port);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.debugSystem".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillDebugSystem(TextMessage message, String project, String systemID, Integer port) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
		// setIntProperty takes a primitive int, so port is unboxed here and a null port throws
		// NullPointerException before anything is sent.
		message.setIntProperty("port", port);
	}

	/**
	 * Same shape as startSystem on the restartSystem destination.
	 */
	public MessageConsumer restartSystem(final String project, final String systemID, final RestartSystemResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillRestartSystem(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.restartSystem".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillRestartSystem(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}

	/**
	 * Sends a single name/value pair for one system, all as string properties: name "x" with value
	 * "1" becomes properties name=x and value=1, and the body stays empty.
	 */
	public MessageConsumer parameter(final String project, final String systemID, final String name, final String value, final ParameterResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillParameter(message, project, systemID, name, value);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.parameter".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillParameter(TextMessage message, String project, String systemID, String name, String value) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
		message.setStringProperty("name", name);
		message.setStringProperty("value", value);
	}

	/**
	 * Per-system counterpart of status: the reply is parsed as SystemStatus instead of the
	 * server-wide ServerStatus.
	 */
	public MessageConsumer systemStatus(final String project, final String systemID, final SystemStatusResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillSystemStatus(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.systemStatus".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillSystemStatus(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}

	/**
	 * Properties-only request whose reply text is parsed into a SystemLog.
	 */
	public MessageConsumer systemLog(final String project, final String systemID, final SystemLogResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillSystemLog(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.systemLog".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillSystemLog(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}

	/**
	 * The only system-level request with both properties and a JSON body: project and systemID as
	 * properties, the Operation as body. The reply is an OperationResult.
	 */
	public MessageConsumer systemOperation(final String project, final String systemID, final Operation operation, final SystemOperationResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillSystemOperation(message, project, systemID, operation);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.operate".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillSystemOperation(TextMessage message, String project, String systemID, Operation operation) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
		message.setText(new Gson().toJson(operation));

	}

	/**
	 * Asks for a system's operations; the reply is a JSON array turned into a List of Operation.
	 */
	public MessageConsumer systemOperations(final String project, final String systemID, final SystemOperationsResponse callback) throws JMSException {
		final TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());
		fillSystemOperations(message, project, systemID);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverID}.operations".replace("{serverID}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillSystemOperations(TextMessage message, String project, String systemID) throws JMSException {
		// ARGUMENTS
		message.setStringProperty("project", project);
		message.setStringProperty("systemID", systemID);
	}


	/**
	 * Implementers write only callback. The default onMessage does the parsing, so a lambda of
	 * this interface can be passed straight to setMessageListener.
	 */
	public interface StatusResponse extends MessageListener {
		void callback(ServerStatus status);

		/**
		 * Runs on the JMS delivery thread. A reply that is not a TextMessage makes the cast throw
		 * ClassCastException out of onMessage, since only JMSException is caught. A JMSException
		 * from getText is printed and callback is then not called.
		 */
		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), ServerStatus.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * JSON true or false become Boolean.TRUE or FALSE; a JSON null reply gives a null Boolean, so
	 * implementers unboxing the result must allow for it.
	 */
	public interface RebootResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses exactly like RebootResponse. The nine Boolean response interfaces differ only in
	 * name, which ties each one to the parameter type of its request method.
	 */
	public interface DeployResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface RetractResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface UpgradeConsulResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface StartSystemResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface StopSystemResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface DebugSystemResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface RestartSystemResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface ParameterResponse extends MessageListener {
		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the reply into SystemStatus, the per-system shape asked for by systemStatus.
	 */
	public interface SystemStatusResponse extends MessageListener {
		void callback(SystemStatus status);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), SystemStatus.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the reply into a SystemLog object; the log arrives as a single JSON message, not a
	 * stream.
	 */
	public interface SystemLogResponse extends MessageListener {
		void callback(SystemLog log);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), SystemLog.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses the reply into the OperationResult returned for a systemOperation request.
	 */
	public interface SystemOperationResponse extends MessageListener {
		void callback(OperationResult result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), OperationResult.class));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}

	public interface SystemOperationsResponse extends MessageListener {
		void callback(List<Operation> operations);

		default void onMessage(Message message) {
			try {
				// Generic types are erased at run time, so the anonymous TypeToken subclass keeps
				// ArrayList<Operation>. Gson then builds Operation elements instead of generic
				// maps.
				Type listType = new TypeToken<ArrayList<Operation>>(){}.getType();
				callback(new Gson().fromJson(((TextMessage) message).getText(), listType));
			} catch (JMSException e) {
				e.printStackTrace();
			}
		}
	}



	/**
	 * The consumer of a request's temporary queue: closing it also deletes the queue.
	 */
	private record TemporaryConsumer(MessageConsumer consumer, TemporaryQueue queue) implements MessageConsumer {
		/**
		 * Each of these delegates unchanged, so the wrapper behaves like the raw consumer apart
		 * from close.
		 */
		public String getMessageSelector() throws JMSException { return consumer.getMessageSelector(); }
		public MessageListener getMessageListener() throws JMSException { return consumer.getMessageListener(); }
		public void setMessageListener(MessageListener listener) throws JMSException { consumer.setMessageListener(listener); }
		public Message receive() throws JMSException { return consumer.receive(); }
		public Message receive(long timeout) throws JMSException { return consumer.receive(timeout); }
		public Message receiveNoWait() throws JMSException { return consumer.receiveNoWait(); }

		/**
		 * Order matters: JMS refuses to delete a temporary queue that still has open consumers, so
		 * the consumer is closed before the queue is deleted.
		 */
		public void close() throws JMSException {
			consumer.close();
			queue.delete();
		}
	}

	/**
	 * Correlation ID: a random long in hexadecimal, at most 16 digits, with no leading zeros. A
	 * negative value prints as its two's-complement bits, e.g. -1 gives "ffffffffffffffff".
	 */
	private static String createRandomString() {
		// A fresh Random per call; each request gets its own ID, which the listeners here never
		// compare against replies.
		return Long.toHexString(new Random().nextLong());
	}

	/**
	 * Reads the stream to its end and returns every byte read. On IOException it prints the trace
	 * and returns an empty array, so an empty result can mean either an empty stream or a failed
	 * read. The stream is not closed here and stays the caller's to close.
	 */
	private byte[] toByteArray(InputStream stream) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[16384];
			int nRead;
			// read may return fewer bytes than asked, so only nRead bytes are copied. With full
			// reads, a 40000-byte stream takes 16384, 16384, then 7232, and read then returns -1
			// to end the loop.
			while ((nRead = stream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}

			buffer.flush();
			return buffer.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return new byte[0];
	}
}
