// Stand-in for the datahub ontology's Status message (not available): the signals now on in one group of an observable.
package io.mitenix.cosmos.datahub.messages.monitoring;

import io.mitenix.alexandria.event.Event;

import java.util.List;

public class Status extends Event {

	public Status(String ss) {
		super("Status");
		ss(ss);
	}

	public String observable() {
		return message.get("observable").asString();
	}

	public Status observable(String observable) {
		message.set("observable", observable);
		return this;
	}

	public String group() {
		return message.get("group").asString();
	}

	public Status group(String group) {
		message.set("group", group);
		return this;
	}

	public Status signals(List<String> signals) {
		message.set("signals", signals);
		return this;
	}
}
