// Stand-in for the alexandria framework's JMS message writer (not available): wraps text in an ActiveMQ text message.
package io.mitenix.alexandria.jms;

import org.apache.activemq.command.ActiveMQTextMessage;

import javax.jms.JMSException;
import javax.jms.Message;

public class MessageWriter {

	public static Message write(String text) throws JMSException {
		ActiveMQTextMessage message = new ActiveMQTextMessage();
		message.setText(text);
		return message;
	}
}
