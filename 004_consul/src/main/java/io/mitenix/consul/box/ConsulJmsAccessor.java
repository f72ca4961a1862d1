/*
 * Sends commands to a remote service over JMS as request and reply pairs, and hands each reply to
 * a typed callback. Each public request method follows the same path. It creates a temporary reply
 * queue and wraps a consumer on it in TemporaryConsumer, then sets the caller's callback as that
 * consumer's listener. It then builds a TextMessage with reply-to and a random correlation id,
 * lets a matching fill method add the arguments as properties or a JSON body, and sends it through
 * a one-shot QueueProducer to "service.consul.<serverid>.<operation>". Every request shares the
 * constructor's Session, and the caller owns each returned consumer, whose close also deletes its
 * reply queue.
 */
package io.mitenix.consul.box;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.jms.QueueProducer;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.schemas.DeployResult;
import io.mitenix.consul.box.schemas.Operation;
import io.mitenix.consul.box.schemas.OperationResult;
import io.mitenix.consul.box.schemas.ProcessLog;
import io.mitenix.consul.box.schemas.ProcessSchema;
import io.mitenix.consul.box.schemas.ProcessStatus;
import io.mitenix.consul.box.schemas.ServerStatus;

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

public class ConsulJmsAccessor {
	/**
	 * Shared by every request for creating queues, consumers, messages and producers; JMS sessions
	 * are not meant for concurrent use by several threads, so requests on one accessor should not
	 * be issued from different threads at once.
	 */
	private final Session session;
	/**
	 * Substituted for "{serverId}" in every destination name, so with "a1" a deploy goes to
	 * "service.consul.a1.deploy"; it is set only in the constructor.
	 */
	private String serverid;

	public ConsulJmsAccessor(Session session, String serverid) {
		this.session = session;
		this.serverid = serverid;
	}

	public MessageConsumer status(StatusResponse callback) throws JMSException {
		// Each request gets its own temporary queue, so the only message this consumer should see
		// is the reply to this request. The queue lives until the returned consumer is closed, not
		// with this call.
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		// Wrapping the raw consumer ties the temporary queue's lifetime to it: closing the
		// returned object closes the consumer and then deletes the queue.
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		// The listener is set through the wrapper, which forwards it to the real consumer; replies
		// are then delivered asynchronously on the session's delivery thread, not returned from
		// this method.
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		// Tells the responder where to send its answer; without it the reply could not reach this
		// request's temporary queue.
		message.setJMSReplyTo(temporaryQueue);
		// A fresh random hex id per request, e.g. a drawn long of 255 gives "ff"; nothing shown
		// compares it with the reply.
		message.setJMSCorrelationID(createRandomString());

		// fillStatus adds nothing, so a status request is just the headers set above.
		fillStatus(message);

		// The producer is created per call and closed right after its single send, while the
		// consumer stays open until the caller closes it after the reply.
		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.status".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		// The caller must close this consumer once the reply has arrived or is no longer wanted,
		// otherwise the temporary queue stays alive.
		return consumer;
	}

	private void fillStatus(TextMessage message) throws JMSException {
	}

	public MessageConsumer reboot(RebootResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		// fillReboot adds nothing; the destination name alone selects the command.
		fillReboot(message);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.reboot".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillReboot(TextMessage message) throws JMSException {
	}

	public MessageConsumer deploy(ProcessSchema process, DeployResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		// Unlike the property-based requests, the process description travels as the JSON text
		// body.
		fillDeploy(message, process);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.deploy".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillDeploy(TextMessage message, ProcessSchema process) throws JMSException {
		// Gson serializes the fields of the ProcessSchema reflectively, so the responder must
		// parse the same field names.
		message.setText(new Gson().toJson(process));
	}

	public MessageConsumer retract(String processId, RetractResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		// The process id travels as a string message property, not in the body, which stays empty.
		fillRetract(message, processId);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.retract".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillRetract(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer upgrade(UpgradeResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		// fillUpgrade adds nothing, so only the destination and headers matter.
		fillUpgrade(message);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.upgrade".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillUpgrade(TextMessage message) throws JMSException {
	}

	public MessageConsumer startProcess(String processId, StartProcessResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillStartProcess(message, processId);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.startProcess".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillStartProcess(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer stopProcess(String processId, StopProcessResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillStopProcess(message, processId);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.stopProcess".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillStopProcess(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer debugProcess(String processId, Integer port, DebugProcessResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		// Both the process id and the port go into message properties before sending.
		fillDebugProcess(message, processId, port);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.debugProcess".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillDebugProcess(TextMessage message, String processId, Integer port) throws JMSException {
		message.setStringProperty("processId", processId);
		// setIntProperty takes a primitive int, so the Integer is unboxed here and a null port
		// throws NullPointerException before any message is sent.
		message.setIntProperty("port", port);
	}

	public MessageConsumer restartProcess(String processId, RestartProcessResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillRestartProcess(message, processId);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.restartProcess".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillRestartProcess(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer resetProcess(String processId, ResetProcessResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillResetProcess(message, processId);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.resetProcess".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillResetProcess(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer parameter(String processId, String name, String value, ParameterResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		// The parameter's name and value are sent as separate string properties next to the
		// process id, with no body.
		fillParameter(message, processId, name, value);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.parameter".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillParameter(TextMessage message, String processId, String name, String value) throws JMSException {
		message.setStringProperty("processId", processId);
		message.setStringProperty("name", name);
		message.setStringProperty("value", value);
	}

	public MessageConsumer processStatus(String processId, ProcessStatusResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillProcessStatus(message, processId);

		// Reply arrives as JSON and is parsed into a ProcessStatus by the ProcessStatusResponse
		// default listener.
		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.processStatus".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillProcessStatus(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer processLog(String processId, ProcessLogResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillProcessLog(message, processId);

		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.processLog".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillProcessLog(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	public MessageConsumer processOperation(String processId, Operation operation, ProcessOperationResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillProcessOperation(message, processId, operation);

		// The destination suffix is "operate", which differs from this method's name; the
		// responder listens on that name.
		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.operate".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillProcessOperation(TextMessage message, String processId, Operation operation) throws JMSException {
		message.setStringProperty("processId", processId);
		// This request uses both channels: the process id as a property and the Operation
		// serialized to JSON as the body.
		message.setText(new Gson().toJson(operation));
	}

	public MessageConsumer processOperations(String processId, ProcessOperationsResponse callback) throws JMSException {
		TemporaryQueue temporaryQueue = session.createTemporaryQueue();
		MessageConsumer consumer = new TemporaryConsumer(session.createConsumer(temporaryQueue), temporaryQueue);
		consumer.setMessageListener(callback);

		TextMessage message = session.createTextMessage();
		message.setJMSReplyTo(temporaryQueue);
		message.setJMSCorrelationID(createRandomString());

		fillProcessOperations(message, processId);

		// Suffix "operations"; the reply is a JSON array decoded by ProcessOperationsResponse.
		QueueProducer producer = new QueueProducer(session, "service.consul.{serverId}.operations".replace("{serverId}", serverid));
		producer.produce(message);
		producer.close();
		return consumer;
	}

	private void fillProcessOperations(TextMessage message, String processId) throws JMSException {
		message.setStringProperty("processId", processId);
	}

	/**
	 * Every response interface overrides onMessage with a default, leaving callback as its only
	 * abstract method, so callers can pass a lambda that receives the already decoded result.
	 */
	public interface StatusResponse extends MessageListener {

		void callback(ServerStatus serverStatus);

		default void onMessage(Message message) {
			try {
				// Only JMSException is caught and logged; a reply that is not a TextMessage raises
				// ClassCastException, and malformed JSON raises Gson's exception, both escaping
				// onMessage. Null text makes Gson return null, so callback can receive null.
				callback(new Gson().fromJson(((TextMessage) message).getText(), ServerStatus.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface RebootResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				// The reply body is expected to be the JSON literal true or false; Gson maps it to
				// a Boolean, and the same decoding is repeated in every Boolean response
				// interface.
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface DeployResponse extends MessageListener {

		void callback(DeployResult deployResult);

		default void onMessage(Message message) {
			try {
				// Parsed into a DeployResult, the structured answer to a deploy request, instead
				// of a plain Boolean.
				callback(new Gson().fromJson(((TextMessage) message).getText(), DeployResult.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface RetractResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface UpgradeResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface StartProcessResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface StopProcessResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface DebugProcessResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface RestartProcessResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface ResetProcessResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface ParameterResponse extends MessageListener {

		void callback(Boolean result);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), Boolean.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface ProcessStatusResponse extends MessageListener {

		void callback(ProcessStatus processStatus);

		default void onMessage(Message message) {
			try {
				callback(new Gson().fromJson(((TextMessage) message).getText(), ProcessStatus.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface ProcessLogResponse extends MessageListener {

		void callback(ProcessLog processLog);

		default void onMessage(Message message) {
			try {
				// The log reply is decoded in one piece into ProcessLog; there is no streaming of
				// partial logs in this listener.
				callback(new Gson().fromJson(((TextMessage) message).getText(), ProcessLog.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface ProcessOperationResponse extends MessageListener {

		void callback(OperationResult result);

		default void onMessage(Message message) {
			try {
				// Decodes the answer to a single operation sent by processOperation into an
				// OperationResult.
				callback(new Gson().fromJson(((TextMessage) message).getText(), OperationResult.class));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}


	public interface ProcessOperationsResponse extends MessageListener {

		void callback(List<Operation> operations);

		default void onMessage(Message message) {
			try {
				// The anonymous TypeToken subclass keeps the generic element type at runtime;
				// parsing with a raw List would give Gson map objects instead of Operation
				// instances.
				Type listType = new TypeToken<ArrayList<Operation>>(){}.getType();
				callback(new Gson().fromJson(((TextMessage) message).getText(), listType));
			} catch (JMSException e) {
				Logger.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * The consumer of a request's temporary queue: closing it also deletes the queue.
	 */
	private record TemporaryConsumer(MessageConsumer consumer, TemporaryQueue queue) implements MessageConsumer {
		/**
		 * Every read and listener method passes straight through to the wrapped consumer; only
		 * close adds behavior.
		 */
		public String getMessageSelector() throws JMSException { return consumer.getMessageSelector(); }
		public MessageListener getMessageListener() throws JMSException { return consumer.getMessageListener(); }
		public void setMessageListener(MessageListener listener) throws JMSException { consumer.setMessageListener(listener); }
		public Message receive() throws JMSException { return consumer.receive(); }
		public Message receive(long timeout) throws JMSException { return consumer.receive(timeout); }
		public Message receiveNoWait() throws JMSException { return consumer.receiveNoWait(); }

		/**
		 * The consumer has to be closed first because deleting a temporary queue that still has an
		 * active receiver fails with a JMSException under the JMS rules. If consumer.close throws,
		 * the queue is not deleted.
		 */
		public void close() throws JMSException {
			consumer.close();
			queue.delete();
		}
	}

	private static String createRandomString() {
		// A new Random is created on each call and nextLong covers the full 64-bit range. Negative
		// values give 16 hex digits, e.g. -1 gives "ffffffffffffffff", while small positive values
		// give fewer because leading zeros are dropped.
		return Long.toHexString(new Random().nextLong());
	}

	/**
	 * Reads the stream to its end and returns all bytes. The stream is not closed here, so the
	 * caller keeps ownership of it.
	 */
	private byte[] toByteArray(InputStream inputStream) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] data = new byte[16384];
			int nRead;
			// Reads up to 16384 bytes per pass and appends exactly nRead of them; the loop stops
			// only when read returns -1 at end of stream.
			while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
				buffer.write(data, 0, nRead);
			}
			buffer.flush();
			return buffer.toByteArray();
		} catch (IOException e) {
			// On an IOException the error is logged and the method falls through to return an
			// empty array, so the caller cannot tell a failed read from an empty stream, and bytes
			// read before the failure are dropped.
			Logger.error(e.getMessage(), e);
		}
		return new byte[0];
	}
}
