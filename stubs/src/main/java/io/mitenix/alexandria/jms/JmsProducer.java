// Stand-in for the alexandria framework's JMS producer (not available): sends on one javax.jms destination.
package io.mitenix.alexandria.jms;

import io.mitenix.alexandria.logger.Logger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public abstract class JmsProducer {

	private final MessageProducer producer;

	protected JmsProducer(Session session, Destination destination) throws JMSException {
		this.producer = session.createProducer(destination);
	}

	public boolean produce(Message message) {
		try {
			producer.send(message);
			return true;
		} catch (JMSException e) {
			Logger.error(e);
			return false;
		}
	}

	public void close() {
		try {
			producer.close();
		} catch (JMSException e) {
			Logger.error(e);
		}
	}
}
