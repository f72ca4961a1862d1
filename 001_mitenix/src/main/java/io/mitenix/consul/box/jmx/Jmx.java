/*
 * Exposes process start and stop control over JMX. Each changeProcessState call builds a fresh
 * ChangeProcessStateAction, copies the box and the three arguments into its fields, and returns
 * what execute() returns, while help() lists that one operation as text.
 */
package io.mitenix.consul.box.jmx;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ChangeProcessStateAction;

import java.util.ArrayList;
import java.util.Arrays;

public class Jmx implements JmxMBean {

	private final ConsulBox box;

	@Override
	public java.util.List<String> help(){

		java.util.List<String> operations = new ArrayList<>();

		operations.addAll(Arrays.asList(
		"Boolean changeProcessState(String process, String operation, Boolean debugging): Change the status of the process to start or stop. Response true if sucess"
		));
		return operations;
	}

	public Jmx(ConsulBox box) {
		this.box = box;
	}
	@Override
	public Boolean changeProcessState(String process, String operation, Boolean debugging) {
		try {

			ChangeProcessStateAction action = new ChangeProcessStateAction();

			action.box = box;
			action.process = process;
			action.operation = operation;
			action.debugging = debugging;

			return action.execute();
		} catch (Throwable e) {
			Logger.error(e);
			throw e;
		}
	}


}
