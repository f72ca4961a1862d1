// Stand-in for the alexandria framework's queue producer (not available).
package io.mitenix.alexandria.jms;

import javax.jms.JMSException;
import javax.jms.Session;

public class QueueProducer extends JmsProducer {
	public QueueProducer(Session session, String queue) throws JMSException {
		super(session, session.createQueue(queue));
	}
}
