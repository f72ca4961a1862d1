/*
 * Carries out lifecycle actions on graph processes, keeping one ProcessHandler attached to each
 * process. A missing handler is created from the box's deploy user, group and directories. Only
 * deploy resolves and copies artifacts; start, debug and restart reuse the attached handler and
 * need the deployed flag set.
 */
package io.mitenix.consul.process;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.Utils;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.schemas.DeployResult;
import io.mitenix.consul.graph.Process;

import java.io.File;

public class ProcessManager {
	private ConsulBox box;
	
	public ProcessManager(ConsulBox box) {
		this.box = box;
	}
	
	/**
	 * Stops any running instance, then builds a fresh handler so the run directory is rebuilt. The
	 * handler is attached and deployed set only after create and start both succeed. On any
	 * exception, deployed is saved as false and the message is returned as remarks.
	 */
	public DeployResult deploy(Process process) {
		try {
			stop(process);
			ProcessHandler handler = createProcessHandler(process);
			handler.create();
			handler.start(0);
			process.processHandler(handler);
			process.deployed(true);
			process.save$();
			return new DeployResult();
		} catch (Exception e) {
			process.deployed(false);
			process.save$();
			Logger.error(e.getClass().getSimpleName()+":"+e.getMessage());
			return new DeployResult().success(false).remarks(e.getMessage());
		}
	}

	public boolean retract(Process process) {
		if (process == null) return false;
		reset(process);
		// Deletes the log file found through the graph's store and the run directory named by the
		// identifier with ':' replaced by '_', then removes the process from the graph; reset only
		// renames the app home.
		new File(process.graph().core$().store().resourceFrom(process.logFileName()).getFile()).delete();
		Utils.removeDirectory(new File(box.applicationsDirectory(), process.identifier().replace(":", "_")));
		process.delete$();
		return true;
	}

	public boolean reset(Process process) {
		if (process == null) return false;
		stop(process);
		ProcessHandler processHandler = process.processHandler();
		if (processHandler != null) processHandler.removeAppHomeDirectory();
		return true;
	}

	/**
	 * The one-second pause after stop gives the old instance time to exit before the JVM that
	 * waits for a debugger on the given port starts. A null port fails unboxing, which is caught,
	 * and false is returned.
	 */
	public boolean debug(Process process, Integer port) {
		if (process == null || !isDeployed(process)) return false;
		try {
			stop(process);
			Thread.sleep(1000);
			if (process.processHandler() == null)
				process.processHandler(createProcessHandler(process));
			process.processHandler().start(port);
			return true;
		} catch (Exception e) {
			Logger.error(e.getClass().getSimpleName()+":"+e.getMessage());
			return false;
		}
	}
	
	public boolean start(Process process) {
		if (process == null || !isDeployed(process)) return false;
		// Returns true without launching again when the process is already running.
		if (isRunning(process)) return true;
		try {
			if (process.processHandler() == null) process.processHandler(createProcessHandler(process));
			process.processHandler().start(0);
			return true;
		} catch (Exception e) {
			Logger.error(e.getClass().getSimpleName()+":"+e.getMessage());
			return false;
		}
	}

	private ProcessHandler createProcessHandler(Process process) {
		return new ProcessHandler(process, box.deployUser(), box.deployGroup(), box.applicationsWorkspace(), box.applicationsDirectory().getAbsoluteFile(), box.logHandler());
	}

	/**
	 * Returns false when no handler is attached, as well as for a null process.
	 */
	public boolean stop(Process process) {
		if (process == null) return false;
		if (process.processHandler() != null) {
			process.processHandler().stop();
			return true;
		}
		return false;
	}

	public boolean kill(Process process) {
		if (process == null) return false;
		if (process.processHandler() != null) {
			process.processHandler().kill();
			return true;
		}
		return false;
	}

	public boolean restart(Process process) {
		try {
			stop(process);
			Thread.sleep(1000);
			return start(process);
		} catch (Exception e) {
			Logger.error(e);
		}
		return false;
	}

	public boolean isRunning(Process process) {
		return process != null && process.processHandler() != null && process.processHandler().isRunning();
	}

	public int exitValue(Process process) {
		// -1000 means there is no process or no handler, which differs from the -1 a handler
		// returns before its first launch.
		return process != null && process.processHandler() != null? process.processHandler().exitValue() : -1000;
	}

	private boolean isDeployed(Process process) {
		return process.deployed();
	}
}
