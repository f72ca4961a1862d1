/*
 * Start, stop and running check, implemented per operating system.
 */
package io.mitenix.consul.monitoringactivity.system;

public interface ServiceHandler {
	void start() throws Exception;
	void stop();
	boolean isRunning();
}
