// Stand-in for the datahub's master Appliance (not available): an appliance on the network.
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.alexandria.message.Message;

public class Appliance extends Observable {

	public Appliance(Message message) {
		super(message);
	}

	public String sn() {
		return message.get("sn").asString();
	}
}
