// Stand-in for the alexandria framework's topic producer (not available).
package io.mitenix.alexandria.jms;

import javax.jms.JMSException;
import javax.jms.Session;

public class TopicProducer extends JmsProducer {
	public TopicProducer(Session session, String topic) throws JMSException {
		super(session, session.createTopic(topic));
	}
}
