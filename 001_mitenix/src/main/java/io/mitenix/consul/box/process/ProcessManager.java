/*
 * Starts, debugs, restarts, stops, resets and retracts the graph's processes. Each process gets a
 * handler on its first launch, chosen by host OS, and keeps it. A launch records pid and Running
 * or Debug status and saves the process, while stop changes status only in memory. For a null
 * process, every method returns false, except exitValue, which gives -1000.
 */
package io.mitenix.consul.box.process;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.oshi.OSValidator;
import io.mitenix.consul.box.process.unix.LinuxProcessHandler;
import io.mitenix.consul.box.process.unix.LinuxProcessLogger;
import io.mitenix.consul.box.process.win.WinProcessHandler;
import io.mitenix.consul.model.Process;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Starts and stops the processes of the graph through their handlers, keeping their status and
 * pid in the graph.
 */
public class ProcessManager {
	private final ConsulBox box;

	public ProcessManager(ConsulBox box) {
		this.box = box;
	}

	public static ProcessHandler createProcessHandler(ConsulBox box, Process process) {
		// On Windows the handler gets RestartProcessOnStop so it can relaunch a child that ends by
		// itself. Elsewhere the log handler must be a LinuxProcessLogger, or the cast throws.
		if (OSValidator.isWindows()) return new WinProcessHandler(process, box.configuration(), box.logHandler(), new RestartProcessOnStop(box));
		return new LinuxProcessHandler(process, box.configuration(), (LinuxProcessLogger) box.logHandler());
	}

	public boolean start(Process process) {
		if (process == null || !process.deployed()) return false;
		// An already running process is left alone and counts as started.
		if (isRunning(process)) return true;
		return run(process, false);
	}

	public boolean debug(Process process) {
		if (process == null || !process.deployed()) return false;
		// stop does nothing when the process has no handler yet, and the debug launch still goes
		// ahead after the pause.
		stop(process);
		sleep();
		return run(process, true);
	}

	public boolean restart(Process process) {
		stop(process);
		sleep();
		return start(process);
	}

	/** Keeps the status Stopped only in memory; who stops on request saves it */
	public boolean stop(Process process) {
		if (process == null || process.processHandler() == null) return false;
		// Status is set before the handler stops the child, so RestartProcessOnStop sees Stopped
		// when the child exits and does not start it again.
		process.status(Process.Status.Stopped);
		process.processHandler().stop();
		return true;
	}

	/** Stops it and moves its home aside as <name>_<epoch seconds> */
	public boolean reset(Process process) {
		if (process == null) return false;
		stop(process);
		File home = new File(box.applicationsWorkspace(), process.appDirectoryName());
		// Example: home "app" at 1700000123456 ms becomes "app_1700000123". The rename result is
		// not checked, and reset returns true either way.
		home.renameTo(new File(home.getParentFile(), home.getName() + "_" + System.currentTimeMillis() / 1000));
		return true;
	}

	public boolean retract(Process process) {
		if (!reset(process)) return false;
		// reset already moved the workspace home aside. Here the log file and the deployed
		// directory under applicationsDirectory are removed before the process leaves the graph.
		new File(box.logsDirectory(), process.logFileName()).delete();
		FileUtils.deleteQuietly(new File(box.applicationsDirectory(), process.appDirectoryName()));
		process.delete$();
		return true;
	}

	public boolean isRunning(Process process) {
		return process != null && process.processHandler() != null && process.processHandler().isRunning();
	}

	public int exitValue(Process process) {
		// -1000 is the same value WinProcessHandler gives while its child runs.
		return process != null && process.processHandler() != null ? process.processHandler().exitValue() : -1000;
	}

	private boolean run(Process process, boolean debug) {
		try {
			// Created once and kept, so later stop, isRunning and exitValue calls reach the same
			// child.
			if (process.processHandler() == null) process.processHandler(createProcessHandler(box, process));
			int pid = debug ? process.processHandler().debug() : process.processHandler().start();
			// The pid and status are saved even when the pid is not positive. Only the return
			// value reports that case as a failure.
			process.pid(pid).status(debug ? Process.Status.Debug : Process.Status.Running).save$();
			Logger.info("Process " + process.identifier() + " launched with id: " + pid);
			return pid > 0;
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}

	private void sleep() {
		try {
			// Gives the stopped process a second before the relaunch. An interrupt just ends the
			// wait early.
			Thread.sleep(1000);
		} catch (InterruptedException ignored) {
		}
	}
}
