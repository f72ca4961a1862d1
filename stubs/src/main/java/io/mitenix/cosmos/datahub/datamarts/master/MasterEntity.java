// Stand-in for the datahub's master entity (not available): an entity read from the message that asserted it.
package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.alexandria.message.Message;
import io.mitenix.ness.master.model.Entity;

import java.util.List;

public class MasterEntity implements Entity {
	protected final Message message;

	public MasterEntity(Message message) {
		this.message = message;
	}

	public String id() {
		return message.get("id").asString();
	}

	@Override
	public Definition getDefinition() {
		return new Definition(message.type().replace("Assertion", ""));
	}

	protected List<String> values(String name) {
		String[] values = message.get(name).as(String[].class);
		return values == null ? null : List.of(values);
	}
}
