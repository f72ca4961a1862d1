// Stand-in for the alexandria framework's terminal connector (not available): only its message consumer type.
package io.mitenix.alexandria.terminal;

public interface Connector {

	interface MessageConsumer {
		void accept(String request, String callback);
	}
}
