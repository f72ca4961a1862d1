package io.mitenix.consul.box.process;

/**
 * Runs one process on this host. start and debug return its pid.
 */
public interface ProcessHandler {
	int start() throws Exception;

	int debug() throws Exception;

	void stop();

	boolean isRunning();

	int exitValue();
}
