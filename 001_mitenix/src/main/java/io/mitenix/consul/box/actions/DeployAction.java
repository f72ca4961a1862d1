package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 7 writes it.

import io.mitenix.cesar.datahub.events.Deploy;
import io.mitenix.cesar.datahub.events.DeployResult;
import io.mitenix.consul.box.ConsulBox;

public class DeployAction {

	public ConsulBox box;
	public Deploy deploy;

	public DeployResult execute() {
		throw new UnsupportedOperationException("issue 7");
	}
}
