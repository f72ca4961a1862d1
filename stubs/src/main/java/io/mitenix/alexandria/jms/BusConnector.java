// Stand-in for the alexandria framework's bus connector (not available): hands on to the ActiveMQ client.
package io.mitenix.alexandria.jms;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.transport.TransportListener;

import javax.jms.Connection;
import javax.jms.JMSException;
import java.io.IOException;

public class BusConnector {

	/**
	 * The connection is not started, so the caller can still set its client id.
	 */
	public static Connection createConnection(String url, String user, String password, ConnectionListener listener) throws JMSException {
		ActiveMQConnection connection = (ActiveMQConnection) new ActiveMQConnectionFactory(user, password, url).createConnection();
		connection.addTransportListener(new TransportListener() {
			@Override
			public void onCommand(Object command) {
			}

			@Override
			public void onException(IOException error) {
			}

			@Override
			public void transportInterupted() {
				listener.transportInterupted();
			}

			@Override
			public void transportResumed() {
				listener.transportResumed();
			}
		});
		return connection;
	}
}
