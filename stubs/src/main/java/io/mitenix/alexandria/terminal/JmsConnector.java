// Stand-in for the alexandria framework's JMS connector type (not available).
package io.mitenix.alexandria.terminal;

public interface JmsConnector {
	void start();

	void stop();
}
