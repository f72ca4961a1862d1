/*
 * Starts one rsync-continuous script per target server, run as the deploy user, and keeps each
 * started process so that stop can tear them down. Stopping walks each process tree depth first
 * and destroys descendants before their parent. A process still alive ten seconds after a normal
 * destroy is force-killed along with its direct children.
 */
package io.mitenix.consul.box.process;

import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class SyncHandler {

	private final File appsWorkspace;
	private final String deployUser;
	/**
	 * Grows with each process that starts and is not cleared in this class, so stop visits every
	 * process started so far.
	 */
	private final List<Process> rsyncProcesses = new ArrayList<>();

	public SyncHandler(File appsWorkspace, String deployUser) {
		this.appsWorkspace = appsWorkspace;
		this.deployUser = deployUser;
	}

	public void sync(String directory, List<String> targetServers) {
		for (String targetServer : targetServers) {
			try {
				// The source is the absolute workspace path plus the directory, and the
				// destination is the target plus the same directory, e.g. target T and directory d
				// give T/d. If one target fails to start, the error is logged and the remaining
				// targets are still tried.
				Process process =
						new ProcessBuilder(
								"sudo",
								"-u", deployUser,
								"bash", "/opt/scripts/rsync-continuous",
								appsWorkspace.getAbsolutePath() + File.separator + directory,
								targetServer + File.separator + directory
                        )
								.directory(this.appsWorkspace)
								.inheritIO()
								.start();
				Logger.info("Sync process attached with pid: " + process.toHandle().pid());
				rsyncProcesses.add(process);
			} catch (IOException e) {
				Logger.error(e);
			}
		}
	}

	void stop() {
		for (Process p : rsyncProcesses) {
			if (p == null) return;
			stopChildren(p.children());
			destroy(p);
		}
	}

	private void stopChildren(Stream<ProcessHandle> children) {
		// Recursion reaches grandchildren before their parents, so the deepest descendants are
		// destroyed first.
		children.forEach(p -> {
			stopChildren(p.children());
			destroy(p);
		});
	}

	private void destroy(Process process) {
        process.destroy();
		// destroy only requests termination. Each process that is still alive blocks the caller
		// for ten seconds, and an interrupt during that wait skips the forced kill.
		if (process.isAlive()) {
			try {
				Thread.sleep(10000);
				kill(process);
			} catch (InterruptedException e) {
				Logger.error(e);
			}
		}
	}

	private void destroy(ProcessHandle process) {
		process.destroy();
		if (process.isAlive()) {
			try {
				Thread.sleep(10000);
				kill(process);
			} catch (InterruptedException e) {
				Logger.error(e);
			}
		}
	}

	void kill(Process p) {
		p.children().forEach(ProcessHandle::destroyForcibly);
		p.toHandle().destroyForcibly();
	}

	void kill(ProcessHandle p) {
		p.children().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
	}

}
