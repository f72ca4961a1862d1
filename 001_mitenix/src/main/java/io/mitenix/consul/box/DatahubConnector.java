/*
 * Maintains a JMS connection and session to a Datahub broker and sends events and service replies
 * over it. start blocks in a retry loop; each attempt creates and starts a connection, then opens
 * an auto-acknowledge session, and marks the connector connected. A connection listener clears and
 * sets the connected flag when the transport is interrupted and resumed, and sendEvent checks that
 * flag and the session before writing. Topic producers are cached per path, and each send runs on
 * a short-lived thread that is waited on for at most one second.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.jms.BusConnector;
import io.mitenix.alexandria.jms.ConnectionListener;
import io.mitenix.alexandria.jms.JmsProducer;
import io.mitenix.alexandria.jms.MessageWriter;
import io.mitenix.alexandria.jms.TopicProducer;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.terminal.Broker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQSession;

public class DatahubConnector {

    private final String brokerUrl;
    private final String user;
    private final String password;
    private final String clientId;
    private MessageConsumer serviceConsumer;
    private MessageProducer serviceProducer;
    /**
     * Topic producers keyed by topic path; topicProducer creates each one lazily and reuses it for
     * later events on the same path.
     */
    private final Map<String, JmsProducer> producers;
    /**
     * True once a running session exists or after a transport-resumed notice; set to false when
     * the transport is interrupted.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    private Connection connection;
    private Session session;

    public DatahubConnector(String brokerUrl, String user, String password, String clientId) {
        this.brokerUrl = brokerUrl;
        this.user = user;
        this.password = password;
        this.clientId = clientId;
        this.producers = new ConcurrentHashMap<>();
    }

    public void start() {
        // A null or empty URL only logs a warning, leaving the connector unconnected, so every
        // later send is refused.
        if (brokerUrl == null || brokerUrl.isEmpty())
            Logger.warn("Invalid broker URL. Connection aborted");
        else {
            try {
                // Waits 5000 ms between attempts while connect returns false; a JMSException or an
                // interrupt ends the loop with an error log.
                while (!connect())
                    Thread.sleep(5000);
            } catch (JMSException | InterruptedException e) {
                Logger.error(e);
            }
        }
    }

    private boolean connect() throws JMSException {
        if (!Broker.isRunning(brokerUrl)) {
            Logger.warn("Broker Unreachable. Connection aborted.");
            return false;
        }
        createConnection();
        // A null or unstarted connection counts as a failed attempt, so start waits and tries
        // again.
        if (connection == null || !((ActiveMQConnection) connection).isStarted()) return false;
        session = createSession();
        // Returns true even when the session is not running; start then stops retrying, and
        // connected stays false until a transport-resumed notice.
        if (session != null && ((ActiveMQSession) session).isRunning())
            connected.set(true);
        return true;
    }

    public Connection connection() {
        return connection;
    }

    public void sendEvent(String path, Event event) {
        // Refused when there is no session or the connected flag is false; the event's message
        // type is logged and the event is dropped.
        if (cannotSendMessage()) {
            Logger.error("Message " + event.toMessage().type() + " cannot be sent.");
            return;
        }
        try {
            JmsProducer producer = topicProducer(path);
            // A closed session yields no producer, and the event is dropped without a log entry.
            if (producer == null) return;
            sendMessage(producer, serialize(event));
        } catch (JMSException | IOException e) {
            Logger.error(e);
        }
    }

    private JmsProducer topicProducer(String path) throws JMSException {
        if (((ActiveMQSession) session).isClosed()) return null;
        // E.g. the first ProcessLog creates a producer for consul.process.ProcessLog, and later
        // ones reuse it.
        if (!producers.containsKey(path)) producers.put(path, new TopicProducer(session, path));
        return producers.get(path);
    }

    /**
     * synchronized so concurrent registrations run one at a time; each call replaces the stored
     * consumer, and noLocal true keeps messages sent on this same connection from being delivered
     * to it.
     */
    public synchronized void createServiceConsumer(String path, MessageListener listener) {
        try {
            Queue destination = session.createQueue(path);
            serviceConsumer = session.createConsumer(destination, null, true);
            serviceConsumer.setMessageListener(listener);
        } catch (JMSException e) {
            Logger.error(e);
        }
    }

    public void serviceResponse(Destination destination, Message message) {
        try {
            // One producer with no destination: each reply goes to its own request's reply-to.
            if (serviceProducer == null) serviceProducer = session.createProducer(null);
            // If the send fails, the producer is closed and recreated, and the send is tried once more.
            serviceProducer.send(destination, message);
        } catch (JMSException e) {
            try {
                if (serviceProducer != null) serviceProducer.close();
                serviceProducer = session.createProducer(null);
                serviceProducer.send(destination, message);
            } catch (JMSException ex) {
                Logger.error(e);
            }
        }
    }

    private void sendMessage(JmsProducer producer, Message message) {
        try {
            // The send runs on its own thread, and the caller waits at most 1000 ms before
            // interrupting it, so a stalled broker holds sendEvent for about a second; whether the
            // message went out is not reported.
            Thread thread = new Thread(() -> producer.produce(message));
            thread.start();
            thread.join(1000);
            thread.interrupt();
        } catch (InterruptedException ignored) {
        }
    }

    private boolean cannotSendMessage() {
        return session == null || !connected.get();
    }

    private void createConnection() {
        try {
            // The listener keeps the connected flag in step with the transport, so sendEvent
            // refuses messages while the link is down and accepts them again once it resumes.
            connection = BusConnector.createConnection(brokerUrl, user, password, new ConnectionListener() {
                @Override
                public void transportInterupted() {
                    Logger.warn("Connection with DataHub interrupted");
                    connected.set(false);
                }

                @Override
                public void transportResumed() {
                    Logger.info("Connection with DataHub established");
                    connected.set(true);
                }
            });

            if (connection != null) {
                // The client ID is set only when non-empty and before start, since JMS requires it
                // before the connection is used.
                if (clientId != null && !clientId.isEmpty()) connection.setClientID(clientId);
                connection.start();
            }

        } catch (JMSException e) {
            Logger.error(e);
            // A connection whose client ID or start failed is closed before the next try.
            stop();
        }
    }

    public void stop() {
        try {
            // Closes the session and then the connection, and clears both fields so
            // cannotSendMessage refuses later sends; if a close throws, the error is logged and
            // the fields keep their values.
            if (session != null) session.close();
            if (connection != null) connection.close();
            session = null;
            connection = null;
        } catch (Exception e) {
            Logger.error(e);

        }
    }

    private Session createSession() throws JMSException {
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    private static Message serialize(String payload) throws IOException, JMSException {
        return MessageWriter.write(payload);
    }

    /**
     * Writes the event's message form to an in-memory stream with the library writer, closes the
     * writer before the stream is read, and wraps the resulting text in a JMS message through the
     * string overload.
     */
    private static Message serialize(Event event) throws IOException, JMSException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        io.mitenix.alexandria.message.MessageWriter messageWriter = new io.mitenix.alexandria.message.MessageWriter(os);
        messageWriter.write(event.toMessage());
        messageWriter.close();
        return serialize(os.toString());
    }
}
