package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 7 writes it.

import io.mitenix.consul.box.ConsulBox;

public class ProcessOperationsAction {

	public ConsulBox box;
	public String processId;

	public Object execute() {
		throw new UnsupportedOperationException("issue 7");
	}
}
