package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 7 writes it.

import io.mitenix.cesar.datahub.events.Operations;
import io.mitenix.consul.box.ConsulBox;

public class ProcessOperationAction {

	public ConsulBox box;
	public Operations.Operation operation;

	public Object execute() {
		throw new UnsupportedOperationException("issue 7");
	}
}
