// Stand-in for the datahub ontology's Log resource (not available): new text of a log file of an application.
package io.mitenix.cosmos.datahub.resources.monitoring;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.event.Event;

public class Log extends Event {

	public Log(String id, Resource resource) {
		super("Log");
		message.set("id", id);
		message.set("file", resource.name());
		message.set("content", new String(resource.bytes()));
	}
}
