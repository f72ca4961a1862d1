// Stand-in for the alexandria framework's queue consumer (not available): hands each message to a RequestConsumer.
package io.mitenix.alexandria.jms;

import io.mitenix.alexandria.logger.Logger;

import javax.jms.JMSException;
import javax.jms.Session;

public class QueueConsumer {

	private final Session session;
	private final String queue;

	public QueueConsumer(Session session, String queue) {
		this.session = session;
		this.queue = queue;
	}

	public void listen(RequestConsumer consumer) {
		try {
			session.createConsumer(session.createQueue(queue)).setMessageListener(m -> consumer.consume(session, m));
		} catch (JMSException e) {
			Logger.error(e);
		}
	}
}
