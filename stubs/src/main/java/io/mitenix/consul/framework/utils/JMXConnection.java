// Stand-in for the activity host's JMX connection helper (not available): opens a JMX connection from a local
// connector address or from "host\0\0port".
package io.mitenix.consul.framework.utils;

import io.mitenix.alexandria.jmx.JMXClient;
import io.mitenix.consul.framework.Activity;

import java.io.IOException;

public class JMXConnection implements AutoCloseable {
	private final JMXClient.JMXConnection connection;

	private JMXConnection(JMXClient.JMXConnection connection) {
		this.connection = connection;
	}

	public static JMXConnection connection(Activity.System system, String chain) throws IOException {
		String[] remote = chain.split("\0\0");
		return new JMXConnection((remote.length == 2 ? new JMXClient(remote[0], Integer.parseInt(remote[1])) : new JMXClient(chain)).connect());
	}

	public JMXClient.JMXConnection get() {
		return connection;
	}

	@Override
	public void close() throws IOException {
		connection.close();
	}
}
