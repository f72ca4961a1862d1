/*
 * Controls a systemd unit, named by the application's systemService, by running systemctl through
 * the context's operating-system process runner. start and stop each send two systemctl commands
 * in turn. isRunning and exitValue parse the text printed by "systemctl status". Every call goes
 * through systemctl, which logs any failure and returns null instead of output.
 */
package io.mitenix.consul.monitoringactivity.system;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;

import java.util.Arrays;
import java.util.Objects;

public class LinuxServiceHandler implements ServiceHandler {
	private final Application application;
	private final Activity.Context context;
	private final Activity.System.OperatingSystem os;

	public LinuxServiceHandler(Application application, Activity.Context context) throws Exception {
		this.application = application;
		this.context = context;
		this.os = context.system().operatingSystem();
	}

	@Override
	public void start() {
		Logger.trace("Launching service " + application.systemService() + "...");
		// Start runs the unit now, and enable makes systemd also start it at boot.
		systemctl("start");
		systemctl("enable");
		Logger.trace("Launched service " + application.systemService() + "...");
	}

	@Override
	public void stop() {
		// Stop halts the unit, and disable keeps it from starting again at boot.
		systemctl("stop");
		systemctl("disable");
		Logger.info("Stopped " + application.systemService());
	}

	@Override
	public boolean isRunning() {
		// When systemctl fails its null result makes requireNonNull throw NullPointerException
		// rather than return false; ServiceController prints its stack trace.
		return Objects.requireNonNull(systemctl("status")).contains("active (running)");
	}

	// Reads the exit status from the "Main PID:" line of systemctl status; -1000 when unavailable
	public int exitValue() {
		String status=null;
		try {
			status = systemctl("status");
			String statusStr = "status=";
			// Example: "Main PID: 1234 (code=exited, status=3/NOTIMPLEMENTED)" splits after
			// "status=" to "3/NOTIMPLEMENTED)", loses ")", keeps "3" and yields 3.
			return Arrays.stream(status.split("\n"))
					.filter(l -> l.trim().startsWith("Main PID:") && l.contains(statusStr))
					.map(l -> l.split(statusStr)[1].replace(")", "").trim().split("/")[0])
					.map(Integer::parseInt)
					.findFirst().orElse(-1000);
		} catch (Throwable e) {
			Logger.error("Impossible to get exit value of " + application.name() + ";\n" + status);
			return -1000;
		}
	}

	/**
	 * Takes the first token after "Main PID:", so "Main PID: 1234 (java)" gives 1234; with no such
	 * line it gives -1000.
	 */
	private int pid() {
		String status = systemctl("status");
		final String prefix = "Main PID:";
		return Arrays.stream(status.split("\n"))
				.filter(l -> l.trim().startsWith(prefix))
				.map(l -> l.replace(prefix, "").trim().split(" ")[0])
				.map(Integer::parseInt)
				.findFirst().orElse(-1000);
	}

	/**
	 * Returns the command's output as a string, or null after logging the exception.
	 */
	private String systemctl(String command) {
		try {
			return os.processRunner().execute(new String[]{"systemctl", command, application.systemService()});
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}
}
