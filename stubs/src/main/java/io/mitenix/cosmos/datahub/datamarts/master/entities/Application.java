// Stand-in for the datahub's master Application (not available): an application running on a machine.
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.alexandria.message.Message;

public class Application extends Observable {

	public Application(Message message) {
		super(message);
	}

	public String name() {
		return message.get("name").asString();
	}

	public String systemService() {
		return message.get("systemService").asString();
	}
}
