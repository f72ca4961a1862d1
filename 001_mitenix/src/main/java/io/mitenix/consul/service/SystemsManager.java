/*
 * Drives the lifecycle of System nodes through the ProcessHandler each System stores, using
 * deployment settings read from the ConsulBox. deploy builds a new handler, stops any earlier one,
 * then creates and starts the new handler and records it together with the deployed flag. The
 * other operations act on the stored handler. Each method reports its outcome as a boolean, and
 * deploy, debug, start and restart log exceptions instead of throwing them.
 */
package io.mitenix.consul.service;

import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.graph.System;

import org.apache.log4j.Logger;

public class SystemsManager {

	private static Logger logger = Logger.getRootLogger();
	private ConsulBox box;

	public SystemsManager(ConsulBox box) {
		this.box = box;
	}

	public boolean deploy(System system) {
		try {
			ProcessHandler handler = new ProcessHandler(system, box.deployUser(), box.applicationsHome(), box.applicationsDirectory().getAbsoluteFile(), box.logHandler());
			// The previously recorded process is stopped before the new handler creates and starts
			// its own.
			if (isDeployed(system) && system.processHandler() != null) system.processHandler().stop();
			handler.create();
			handler.start(0);
			system.processHandler(handler);
			system.deployed(true);
			return true;
		} catch (Exception e) {
			// A failed deploy clears the flag, so start and debug refuse this system afterwards.
			system.deployed(false);
			logger.error(e.getMessage());
			return false;
		}
	}

	/**
	 * Unlike reset, this removes the run directory rather than the home directory. Both methods
	 * delete the node even when it has no handler.
	 */
	public boolean retract(System system) {
		if (system != null) {
			ProcessHandler processHandler = system.processHandler();
			if (processHandler != null) {
				processHandler.stop();
				processHandler.removeRunDirectory();
			}
			system.delete$();
			return true;
		}
		return false;
	}

	public boolean reset(System system) {
		if (system != null) {
			ProcessHandler processHandler = system.processHandler();
			if (processHandler != null) {
				processHandler.stop();
				processHandler.removeHomeDirectory();
			}
			system.delete$();
			return true;
		}
		return false;
	}

	/**
	 * Restarts the process with the given port, where start, deploy and restart pass 0.
	 */
	public boolean debug(System system, Integer port) {
		if (system != null && isDeployed(system)) {
			try {
				if (isRunning(system)) system.processHandler().stop();
				system.processHandler().start(port);
				return true;
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		return false;
	}

	public boolean start(System system) {
		if (system != null && isDeployed(system)) {
			// A system that is already running counts as started, without a restart.
			if (isRunning(system)) return true;
			try {
				system.processHandler().start(0);
				return true;
			} catch (Exception e) {
				logger.error(e.getMessage());
			}
		}
		return false;
	}

	public boolean stop(System system) {
		// Does not require the deployed flag, only a stored handler.
		if (system != null && system.processHandler() != null) {
			system.processHandler().stop();
			return true;
		}
		return false;
	}

	public boolean restart(System system) {
		try {
			if (system == null) return false;
			system.processHandler().stop();
			system.processHandler().start(0);
			return true;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return false;
	}

	public boolean isRunning(System system) {
		return system != null && system.processHandler() != null && system.processHandler().isRunning();
	}

	private boolean isDeployed(System system) {
		return system.deployed();
	}
}
