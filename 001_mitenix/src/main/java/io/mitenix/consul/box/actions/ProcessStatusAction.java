package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 7 writes it.

import io.mitenix.cesar.datahub.events.consul.process.ProcessStatus;
import io.mitenix.consul.box.ConsulBox;

public class ProcessStatusAction {

	public ConsulBox box;
	public String processId;

	public ProcessStatus execute() {
		throw new UnsupportedOperationException("issue 7");
	}
}
