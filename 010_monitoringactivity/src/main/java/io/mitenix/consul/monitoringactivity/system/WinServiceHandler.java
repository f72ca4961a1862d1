/*
 * Controls a Windows service through "net start", "net stop" and "sc query" processes. Each runs
 * in the directory that holds the code location of Activity.Context. start and stop launch the
 * process and return without waiting or reading its output. isRunning waits for the query and then
 * parses its STATE line. Launch failures are logged and give a null Process.
 */
package io.mitenix.consul.monitoringactivity.system;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class WinServiceHandler implements ServiceHandler {

	private final Application application;

	public WinServiceHandler(Application application, Activity.Context context) {
		this.application = application;
	}

	@Override
	public void start() {
		runProcess(net("start"));
	}

	@Override
	public void stop() {
		runProcess(net("stop"));
	}

	@Override
	public boolean isRunning() {
		try {
			Process query = runProcess(sc("query"));
			// The wait is capped at two seconds and its result is ignored. readAllBytes then reads
			// until the process closes its output.
			query.waitFor(2, TimeUnit.SECONDS);
			return isRunning(query);
		} catch (InterruptedException e) {
			Logger.error(e);
			return false;
		}
	}

	private static boolean isRunning(Process query) {
		try {
			String result = new String(query.getInputStream().readAllBytes());
			// A line such as "STATE : 4 RUNNING" gives true; output with no STATE line gives
			// false.
			String statusLine = result.lines().map(String::trim).filter(l -> l.startsWith("STATE")).findFirst().orElse(null);
			return statusLine != null && statusLine.contains("RUNNING");
		} catch (IOException e) {
			Logger.error(e);
			return false;
		}
	}

	private ProcessBuilder net(String command) {
		return new ProcessBuilder()
				.directory(installDirectory())
				.command("net", command, application.systemService());
	}

	private ProcessBuilder sc(String command) {
		return new ProcessBuilder()
				.directory(installDirectory())
				.command("sc", command, application.systemService());
	}

	private static Process runProcess(ProcessBuilder processBuilder) {
		try {
			return processBuilder.start();
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	public static File installDirectory() {
		// The code-source URL path has only "%20" turned back into spaces. The parent of the jar
		// or class folder is the install directory.
		return new File((Activity.Context.class).getProtectionDomain().getCodeSource().getLocation()
				.getFile().replace("%20", " ")).getParentFile();
	}
}
