// Stand-in for the alexandria framework's topic consumer (not available): hands each message to a RequestConsumer.
package io.mitenix.alexandria.jms;

import io.mitenix.alexandria.logger.Logger;

import javax.jms.JMSException;
import javax.jms.Session;

public class TopicConsumer {

	private final Session session;
	private final String topic;

	public TopicConsumer(Session session, String topic) {
		this.session = session;
		this.topic = topic;
	}

	public void listen(RequestConsumer consumer) {
		try {
			session.createConsumer(session.createTopic(topic)).setMessageListener(m -> consumer.consume(session, m));
		} catch (JMSException e) {
			Logger.error(e);
		}
	}
}
