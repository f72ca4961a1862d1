/*
 * Lists the operations a process's JMX bean offers. It finds the process by identifier, connects
 * to it through its pid and parses each help line the connector returns into an
 * Operations.Operation. All of them are returned under one Operations, which stays empty for an
 * unknown process.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.cesar.datahub.events.Operations;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.model.Process;
import io.mitenix.consul.service.SystemConnector;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessOperationsAction {

	// A help line: "Boolean name(String a, Integer b): description"
	private static final Pattern Help = Pattern.compile("(\\S+) (\\w+)\\((.*?)\\):? ?(.*)");
	public ConsulBox box;
	public String processId;

	/** The operations the process's JMX bean offers; none for an unknown process */
	public Operations execute() throws Exception {
		Operations operations = new Operations();
		Process process = ProcessFinder.processFromIdentifier(box.graph(), processId);
		if (process == null) return operations;
		SystemConnector connector = new SystemConnector(process.pid());
		connector.connect();
		// connect must come before operations(). Any help line that does not match Help is skipped
		// silently.
		for (String help : connector.operations()) {
			Matcher m = Help.matcher(help);
			if (!m.matches()) continue;
			// Parameters are split on a comma plus any following spaces, so "String a, Integer b"
			// gives two entries. Empty or blank parentheses give an empty list instead of a list
			// holding one empty string.
			operations.operationList().add(new Operations.Operation().processId(processId).returnType(m.group(1)).name(m.group(2))
					.parameters(m.group(3).isBlank() ? List.of() : Arrays.asList(m.group(3).split(",\\s*"))).description(m.group(4)));
		}
		connector.close();
		return operations;
	}
}
