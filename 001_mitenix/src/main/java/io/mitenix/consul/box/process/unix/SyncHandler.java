/*
 * Starts background sync processes, one per target server, each running the given script via sudo
 * as the deploy user, with a source under the applications workspace and a destination on the
 * target. The started processes are kept in a list so that stop can end each one and its whole
 * descendant tree, first with a normal termination and then by force.
 */
package io.mitenix.consul.box.process.unix;

import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class SyncHandler {

	private final File appsWorkspace;
	private final String deployUser;
	private final File script;
	private final List<java.lang.Process> rsyncProcesses = new ArrayList<>();

	public SyncHandler(File appsWorkspace, String deployUser, File script) {
		this.appsWorkspace = appsWorkspace;
		this.deployUser = deployUser;
		this.script = script;
	}

	public void sync(String directory, List<String> targetServers) {
		for (String targetServer : targetServers) {
			try {
				// With workspace /srv/apps, directory "data" and target "host:/srv", the script
				// gets "/srv/apps/data" and "host:/srv/data". Output goes to this JVM's streams. A
				// target that fails to start is logged and the remaining targets are still
				// started.
				java.lang.Process process = new java.lang.ProcessBuilder("sudo", "-u", deployUser, "bash", script.getAbsolutePath(),
						appsWorkspace.getAbsolutePath() + File.separator + directory,
						targetServer + File.separator + directory).directory(appsWorkspace).inheritIO().start();
				Logger.info("Sync process attached with pid: " + process.toHandle().pid());
				rsyncProcesses.add(process);
			} catch (IOException e) {
				Logger.error(e);
			}
		}
	}

	public void stop() {
		for (java.lang.Process p : rsyncProcesses) {
			if (p == null) return;
			// Descendants are handled depth-first before their parent, so each level of the tree
			// is signalled from the bottom up.
			stopChildren(p.children());
			destroy(p);
		}
	}

	private void stopChildren(Stream<ProcessHandle> children) {
		children.forEach(p -> {
			stopChildren(p.children());
			destroy(p);
		});
	}

	/**
	 * isAlive is checked right after destroy, so a process that exits slowly still costs a
	 * 10-second wait before the forced kill; each wait blocks the caller of stop.
	 */
	private void destroy(java.lang.Process process) {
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

	void kill(java.lang.Process p) {
		p.children().forEach(ProcessHandle::destroyForcibly);
		p.toHandle().destroyForcibly();
	}

	void kill(ProcessHandle p) {
		p.children().forEach(ProcessHandle::destroyForcibly);
		p.destroyForcibly();
	}
}
