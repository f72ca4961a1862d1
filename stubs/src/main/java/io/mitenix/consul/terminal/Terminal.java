// Stand-in for the activity host's datahub terminal (not available): what an activity publishes goes to the master
// datamart and to the host; request handlers are registered by key; queue messages go to the host's connector.
package io.mitenix.consul.terminal;

import io.mitenix.alexandria.event.Event;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class Terminal {
	private final MasterDatamart master;
	private final Consumer<Event> published;
	private final Connector connector;
	private final RequestService service = new RequestService();

	public Terminal(MasterDatamart master, Consumer<Event> published, Connector connector) {
		this.master = master;
		this.published = published;
		this.connector = connector;
	}

	public void publish(Event event) {
		master.record(event.toMessage());
		published.accept(event);
	}

	public MasterDatamart master() {
		return master;
	}

	public RequestService service() {
		return service;
	}

	public Connector connector() {
		return connector;
	}

	public interface Connector {
		void sendQueueMessage(String queue, String text);
	}

	public static class RequestService {
		private final Map<String, RequestAttendant> attendants = new ConcurrentHashMap<>();

		public void register(String key, RequestAttendant attendant) {
			attendants.put(key, attendant);
		}

		public void unregister(String key) {
			attendants.remove(key);
		}

		public Map<String, RequestAttendant> attendants() {
			return attendants;
		}
	}
}
