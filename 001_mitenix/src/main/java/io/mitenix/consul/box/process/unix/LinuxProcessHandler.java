/*
 * Manages one process as a systemd unit, taking its running state, exit code and PID from the text
 * that "systemctl status" prints for the unit named by serviceName. start and debug regenerate the
 * unit file, hand the process to the shared LinuxProcessLogger for tailing, run "systemctl start"
 * and then launch the configured directory syncs. stop runs "systemctl stop" and then ends those
 * syncs. The logger's tailer polls isRunning through the process, so the status parsing here
 * decides when tailing ends.
 */
package io.mitenix.consul.box.process.unix;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulConfiguration;
import io.mitenix.consul.box.linuxservice.LinuxServiceGenerator;
import io.mitenix.consul.box.process.ProcessHandler;
import io.mitenix.consul.model.Process;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class LinuxProcessHandler implements ProcessHandler {

	private final Process process;
	private final ConsulConfiguration conf;
	private final LinuxProcessLogger logger;
	private final transient SyncHandler syncHandler;

	public LinuxProcessHandler(Process process, ConsulConfiguration conf, LinuxProcessLogger logger) {
		this.process = process;
		this.conf = conf;
		// Each handler owns its own SyncHandler, so stop only ends syncs that this instance
		// started; the script lives at applicationsDirectory/scripts/rsync-continuous.
		this.syncHandler = new SyncHandler(new File(conf.applicationsWorkspace()), conf.deployUser(), new File(conf.applicationsDirectory(), "scripts/rsync-continuous"));
		this.logger = logger;
	}

	@Override
	public int start() throws Exception {
		try {

			// The unit file is rewritten on every launch, with false here and true in debug,
			// before systemctl is asked to start it.
			new LinuxServiceGenerator(process, conf).generate(false);
			Logger.info("Launching " + process.identifier() + "...");
			logger.log(process);
			logger.notifyStart(process);
			java.lang.Process p = systemctl("start").start();
			// The timed waitFor returns after at most three minutes whether or not systemctl has
			// finished, and its result is ignored, so the syncs and pid() may run while the unit
			// is still starting.
			p.waitFor(3, TimeUnit.MINUTES);

			process.syncFileToServerList().forEach(s -> syncHandler.sync(s.directory(), s.targetServers()));

			// Yields the parsed Main PID, or -1000 when status has no such line; -1 is returned
			// only on an IO or interrupt failure.
			return pid();
		} catch (IOException | InterruptedException e) {
			Logger.error(e);
		}
		return -1;
	}

	@Override
	public int debug() throws Exception {
		try {

			new LinuxServiceGenerator(process, conf).generate(true);
			Logger.info("Launching " + process.identifier() + " with debug port " + process.debugPort() + "...");

			logger.log(process);
			// Unlike start, no notifyStart call is made, so no "Starting process" message is
			// published for a debug launch.
			java.lang.Process p = systemctl("start").start();
			p.waitFor(3, TimeUnit.MINUTES);

			process.syncFileToServerList().forEach(s -> syncHandler.sync(s.directory(), s.targetServers()));

			return pid();
		} catch (IOException | InterruptedException e) {
			Logger.error(e);
		}
		return -1;
	}

	@Override
	public void stop() {
		try {
			java.lang.Process p = systemctl("stop").start();
			p.waitFor(3, TimeUnit.MINUTES);

			if (syncHandler != null) syncHandler.stop();
		} catch (IOException | InterruptedException e) {
			Logger.error(e);
		}
	}

	@Override
	public boolean isRunning() {
		try {
			String status = status();
			// Only the exact text "active (running)" counts; any failure to read status is logged
			// and reported as not running.
			return status.contains("active (running)");
		} catch (IOException | InterruptedException e) {
			Logger.error(e);
		}
		return false;
	}

	@Override
	public int exitValue() {
		String status = null;
		try {
			// Any failure, including a Main PID line whose status part does not parse as a number,
			// ends in -1000, which notifyStop treats as negative and so publishes no exit message.
			status = status();
			String statusStr = "status=";
			// parses the code from a line like "Main PID: 123 (code=exited, status=1/FAILURE)"
			return Arrays.stream(status.split("\n"))
					.filter(l -> l.trim().startsWith("Main PID:") && l.contains(statusStr))
					.map(l -> l.split(statusStr)[1].replace(")", "").trim().split("/")[0])
					.map(Integer::parseInt)
					.findFirst()
					.orElse(-1000);
		} catch (Throwable e) {
			Logger.error("Impossible to get exit value of " + process.artifact().identifier() + ";\n" + status);
			return -1000;
		}
	}

	private int pid() {
		try {
			String status = status();
			String prefix = "Main PID:";
			// For "Main PID: 4512 (java)" the prefix is removed, leaving "4512 (java)", and
			// splitting on a space gives 4512.
			return Arrays.stream(status.split("\n"))
					.filter(l -> l.trim().startsWith(prefix))
					.map(l -> l.replace(prefix, "").trim().split(" ")[0])
					.map(Integer::parseInt)
					.findFirst()
					.orElse(-1000);
		} catch (IOException | InterruptedException e) {
			Logger.error(e);
			return -1000;
		}
	}

	private java.lang.ProcessBuilder systemctl(String command) {
		return new java.lang.ProcessBuilder("systemctl", command, serviceName());
	}

	private String serviceName() {
		// A deploy user "consul" and artifact id "App" give the unit name "consul-app", as generated.
		return conf.deployUser() + "-" + process.artifact().artifactId().toLowerCase();
	}

	/**
	 * The exit code of systemctl is not checked, so an inactive unit still yields its status text;
	 * only standard output is read.
	 */
	private String status() throws IOException, InterruptedException {
		java.lang.Process p = systemctl("status").start();
		InputStream inputStream = p.getInputStream();
		p.waitFor();
		return new String(inputStream.readAllBytes());
	}
}
