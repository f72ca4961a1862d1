package io.mitenix.consul.box.process;

import io.mitenix.consul.model.Process;

/**
 * Follows the log of a process and publishes it.
 */
public interface ProcessLogger {
	void log(Process process);

	/** The log of the last run */
	String lastExecutionLog(Process process);
}
