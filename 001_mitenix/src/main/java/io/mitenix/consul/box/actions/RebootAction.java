package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 7 writes it.

import io.mitenix.consul.box.ConsulBox;

public class RebootAction {

	public ConsulBox box;

	public Object execute() {
		throw new UnsupportedOperationException("issue 7");
	}
}
