// Stand-in for the alexandria framework's request consumer (not available): replies go to the request's reply-to.
package io.mitenix.alexandria.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

public interface RequestConsumer {

	void consume(Session session, Message request);

	default Destination replyTo(Message request) throws JMSException {
		return request.getJMSReplyTo();
	}

	default String idOf(Message request) throws JMSException {
		return request.getJMSCorrelationID() != null ? request.getJMSCorrelationID() : request.getJMSMessageID();
	}

	default void response(Session session, Destination replyTo, Message reply) throws JMSException {
		if (replyTo == null || reply == null) return;
		MessageProducer producer = session.createProducer(replyTo);
		producer.send(reply);
		producer.close();
	}
}
