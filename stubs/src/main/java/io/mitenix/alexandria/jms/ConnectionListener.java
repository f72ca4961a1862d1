// Stand-in for the alexandria framework's connection listener (not available): mirrors ActiveMQ's TransportListener.
package io.mitenix.alexandria.jms;

public interface ConnectionListener {
	void transportInterupted();

	void transportResumed();
}
