/*
 * Starts this server's request handling over JMS. The constructor opens one non-transacted session
 * on the given connection and registers fifteen queue consumers on it. Each consumer pairs a queue
 * name built from the configured serverId with a request handler that holds the same ConsulBox.
 * The connection and session are kept in fields inherited from Bus. After construction, all work
 * arrives through those consumers.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.jms.Bus;
import io.mitenix.alexandria.jms.QueueConsumer;
import io.mitenix.consul.box.requests.DebugProcessRequest;
import io.mitenix.consul.box.requests.DeployRequest;
import io.mitenix.consul.box.requests.ParameterRequest;
import io.mitenix.consul.box.requests.ProcessLogRequest;
import io.mitenix.consul.box.requests.ProcessOperationRequest;
import io.mitenix.consul.box.requests.ProcessOperationsRequest;
import io.mitenix.consul.box.requests.ProcessStatusRequest;
import io.mitenix.consul.box.requests.RebootRequest;
import io.mitenix.consul.box.requests.ResetProcessRequest;
import io.mitenix.consul.box.requests.RestartProcessRequest;
import io.mitenix.consul.box.requests.RetractRequest;
import io.mitenix.consul.box.requests.StartProcessRequest;
import io.mitenix.consul.box.requests.StatusRequest;
import io.mitenix.consul.box.requests.StopProcessRequest;
import io.mitenix.consul.box.requests.UpgradeRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.Session;

import org.slf4j.LoggerFactory;

/**
 * Subscribes one request handler per operation on a single shared session, with each queue scoped
 * to this server's "serverId".
 */
public class ConsulJMSService extends Bus {

    /**
     * Taken from the box at construction and read only for serverId when the queue names are
     * built.
     */
    private ConsulConfiguration configuration;

	/**
	 * Construction never throws when the session cannot be opened: the error is logged and no
	 * queue is consumed.
	 */
	public ConsulJMSService(Connection connection, ConsulBox box) {
		this.configuration = box.configuration();
		// connection and session are fields inherited from Bus; the connection is stored even when
		// the session cannot be opened.
		this.connection = connection;
		session = createSession(connection);
		if (session == null) return;
        // Queues read service.consul.<serverId>.<operation>; serverId "s1" gives
        // service.consul.s1.status. Requesters must use the same names.
        new QueueConsumer(session, "service.consul.{serverId}.status".replace("{serverId}", configuration.get("serverId"))).listen(new StatusRequest(box));
        // The consumers are created one by one in this order. A null serverId makes String.replace
        // throw NullPointerException, which leaves the constructor after the consumers already
        // created.
        new QueueConsumer(session, "service.consul.{serverId}.reboot".replace("{serverId}", configuration.get("serverId"))).listen(new RebootRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.deploy".replace("{serverId}", configuration.get("serverId"))).listen(new DeployRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.retract".replace("{serverId}", configuration.get("serverId"))).listen(new RetractRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.upgrade".replace("{serverId}", configuration.get("serverId"))).listen(new UpgradeRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.startProcess".replace("{serverId}", configuration.get("serverId"))).listen(new StartProcessRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.stopProcess".replace("{serverId}", configuration.get("serverId"))).listen(new StopProcessRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.debugProcess".replace("{serverId}", configuration.get("serverId"))).listen(new DebugProcessRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.restartProcess".replace("{serverId}", configuration.get("serverId"))).listen(new RestartProcessRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.resetProcess".replace("{serverId}", configuration.get("serverId"))).listen(new ResetProcessRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.parameter".replace("{serverId}", configuration.get("serverId"))).listen(new ParameterRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.processStatus".replace("{serverId}", configuration.get("serverId"))).listen(new ProcessStatusRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.processLog".replace("{serverId}", configuration.get("serverId"))).listen(new ProcessLogRequest(box));
        // The operate queue feeds ProcessOperationRequest, which runs one operation, while the
        // operations queue below feeds ProcessOperationsRequest, which lists them; requesters must
        // use these suffixes, not the handler names.
        new QueueConsumer(session, "service.consul.{serverId}.operate".replace("{serverId}", configuration.get("serverId"))).listen(new ProcessOperationRequest(box));
        new QueueConsumer(session, "service.consul.{serverId}.operations".replace("{serverId}", configuration.get("serverId"))).listen(new ProcessOperationsRequest(box));
    }

    /**
     * Returns null instead of throwing, and the constructor takes null as the signal to register
     * no consumers.
     */
    private Session createSession(Connection connection) {
        try {
            // Non-transacted with AUTO_ACKNOWLEDGE, so the provider acknowledges each message
            // itself and no commit step is needed.
            return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads the stream to its end and returns all its bytes. On IOException the error is logged
     * and an empty array is returned, dropping anything already read; the stream is not closed
     * here.
     */
    private byte[] toByteArray(InputStream stream) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[16384];
            int nRead;
            // read returns -1 only at end of stream, and each chunk of up to 16384 bytes is
            // appended; for example, a 40000-byte stream may arrive as 16384, 16384 and 7232 bytes
            // before the -1.
            while ((nRead = stream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, nRead);
            }
            buffer.flush();
            return buffer.toByteArray();
        } catch (IOException e) {
            LoggerFactory.getLogger("ROOT").error(e.getMessage(), e);
            return new byte[0];
        }
    }
}
