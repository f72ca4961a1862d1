// Stand-in program for the datahub (not available): an embedded ActiveMQ broker that prints every event published on consul.>,
// and a one-shot client that sends a request to a box's request queue and prints the reply.
package io.mitenix.stubs;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TextMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Datahub [url|port]                                   runs the broker (default tcp://localhost:61616)
 * Datahub request serverId requestName [bodyFile]       sends one request to -Ddatahub.url (same default)
 */
public class Datahub {

	private static final String DefaultUrl = "tcp://localhost:61616";

	public static void main(String[] args) throws Exception {
		if (args.length > 0 && args[0].equals("request")) System.exit(request(args[1], args[2], args.length > 3 ? Files.readString(Path.of(args[3])) : ""));
		String url = args.length == 0 ? DefaultUrl : args[0].matches("\\d+") ? "tcp://localhost:" + args[0] : args[0];
		org.apache.log4j.BasicConfigurator.configure();
		org.apache.log4j.Logger.getRootLogger().setLevel(org.apache.log4j.Level.WARN);
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.addConnector(url);
		broker.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				broker.stop();
			} catch (Exception ignored) {
			}
		}));
		Connection connection = new ActiveMQConnectionFactory(broker.getVmConnectorURI()).createConnection();
		connection.start();
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		session.createConsumer(session.createTopic("consul.>")).setMessageListener(Datahub::print);
		System.out.println("Datahub listening at " + url);
		broker.waitUntilStopped();
	}

	private static synchronized void print(Message message) {
		try {
			String text = message instanceof TextMessage t ? t.getText() : String.valueOf(message);
			System.out.println("== " + message.getJMSDestination() + "\n" + text);
			System.out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static int request(String serverId, String request, String body) throws Exception {
		Connection connection = new ActiveMQConnectionFactory(System.getProperty("datahub.url", DefaultUrl)).createConnection();
		try {
			connection.start();
			Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
			Destination replies = session.createTemporaryQueue();
			TextMessage message = session.createTextMessage(body);
			message.setStringProperty("request", request);
			message.setJMSReplyTo(replies);
			message.setJMSCorrelationID(UUID.randomUUID().toString());
			session.createProducer(session.createQueue("service.consul." + serverId + ".request")).send(message);
			Message reply = session.createConsumer(replies).receive(60000);
			if (reply == null) {
				System.out.println("No reply");
				return 1;
			}
			System.out.println(reply instanceof TextMessage t ? t.getText() : reply);
			return 0;
		} finally {
			connection.close();
		}
	}
}
