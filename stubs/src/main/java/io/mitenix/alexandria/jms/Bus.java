// Stand-in for the alexandria framework's JMS bus base (not available): holds a javax.jms connection and session.
package io.mitenix.alexandria.jms;

import javax.jms.Connection;
import javax.jms.Session;

public class Bus {
	protected Connection connection;
	protected Session session;
}
