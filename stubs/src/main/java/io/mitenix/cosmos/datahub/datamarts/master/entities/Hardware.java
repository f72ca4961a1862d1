// Stand-in for the datahub's master Hardware (not available): a piece of hardware.
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.alexandria.message.Message;

public class Hardware extends Observable {

	public Hardware(Message message) {
		super(message);
	}
}
