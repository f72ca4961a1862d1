// Stand-in for the alexandria framework's event hub (not available).
package io.mitenix.alexandria.event;

public interface EventHub {
	void sendEvent(String channel, Event event);
}
