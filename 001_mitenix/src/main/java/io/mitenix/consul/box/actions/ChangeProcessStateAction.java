package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 6 writes it.

import io.mitenix.consul.box.ConsulBox;

public class ChangeProcessStateAction {

	public ConsulBox box;
	public String process;
	public String operation;
	public Boolean debugging;

	public Boolean execute() {
		throw new UnsupportedOperationException("issue 6");
	}
}
