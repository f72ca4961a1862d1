package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.Operations;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.box.schemas.Operation;
import io.mitenix.consul.model.Process;
import io.mitenix.consul.service.SystemConnector;

public class ProcessOperationAction {

	public ConsulBox box;
	public Operations.Operation operation;

	/** Invokes the operation, with its parameters as values, on the JMX bean of its process; replies what it returns */
	public String execute() throws Exception {
		Process process = ProcessFinder.processFromIdentifier(box.graph(), operation.processId());
		if (process == null) return "Unknown process " + operation.processId();
		SystemConnector connector = new SystemConnector(process.pid());
		connector.connect();
		try {
			return connector.invoke(new Operation().name(operation.name()).parameters(operation.parameters())).remarks();
		} finally {
			connector.close();
		}
	}
}
