// Stand-in for the datahub's master Service (not available): a service.
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.alexandria.message.Message;

public class Service extends Observable {

	public Service(Message message) {
		super(message);
	}
}
