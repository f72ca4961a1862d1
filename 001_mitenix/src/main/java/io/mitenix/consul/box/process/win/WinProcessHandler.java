/*
 * Launches a process's JVM as a child of the box and tracks the last child launched. start and
 * debug build the java command and run it in the process's application directory, with stdout and
 * stderr appended to its log file, and register onStop for its exit. Before any launch, stop does
 * nothing, isRunning is false and exitValue gives -1000.
 */
package io.mitenix.consul.box.process.win;

import io.mitenix.consul.box.ConsulConfiguration;
import io.mitenix.consul.box.process.ProcessHandler;
import io.mitenix.consul.box.process.ProcessLogger;
import io.mitenix.consul.box.process.RestartProcessOnStop;
import io.mitenix.consul.model.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the process as a child of the box (no services on Windows), its output appended to its log
 * file. When it ends, onStop decides whether it starts again.
 */
public class WinProcessHandler implements ProcessHandler {
	private final Process process;
	private final ConsulConfiguration conf;
	private final ProcessLogger logger;
	private final RestartProcessOnStop onStop;
	/**
	 * Null until the first start or debug, then replaced by each new launch.
	 */
	private java.lang.Process system;

	public WinProcessHandler(Process process, ConsulConfiguration conf, ProcessLogger logger, RestartProcessOnStop onStop) {
		this.process = process;
		this.conf = conf;
		this.logger = logger;
		this.onStop = onStop;
	}

	@Override
	public int start() throws Exception {
		return run(false);
	}

	@Override
	public int debug() throws Exception {
		return run(true);
	}

	private int run(boolean debug) throws Exception {
		File log = new File(conf.logsDirectory(), process.logFileName());
		// Called before the child opens the log, so a logger that empties the file at start does
		// so before new output is appended.
		logger.log(process);
		system = new ProcessBuilder(command(debug)).directory(new File(conf.applicationsDirectory(), process.appDirectoryName()))
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
		// Runs when the child ends for any reason. RestartProcessOnStop then relaunches it unless
		// it was stopped on request or the box is shutting down.
		system.onExit().thenRun(() -> onStop.onStop(process));
		return (int) system.pid();
	}

	private List<String> command(boolean debug) {
		List<String> command = new ArrayList<>();
		// Uses the configured Java home, or else the home of the JVM running the box.
		command.add(new File(conf.javaHome() != null ? conf.javaHome() : System.getProperty("java.home"), "bin/java").getPath());
		// A null requirements object, or a size of zero or less, leaves the heap flag out.
		if (process.requirements() != null && process.requirements().minMemory() > 0) command.add("-Xms" + process.requirements().minMemory() + "m");
		if (process.requirements() != null && process.requirements().maxMemory() > 0) command.add("-Xmx" + process.requirements().maxMemory() + "m");
		command.add("-Djava.io.tmpdir=" + conf.tmpDirectory().getAbsolutePath());
		if (debug) command.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + process.debugPort());
		if (process.artifact().mainClass() == null) command.addAll(List.of("-jar", process.runFile()));
		else command.addAll(List.of("-cp", process.runFile() + File.pathSeparator + process.artifact().classpathPrefix() + "/*", process.artifact().mainClass()));
		// Parameters follow the jar or main class as unquoted name=value program arguments.
		process.parameterList().forEach(p -> command.add(p.name() + "=" + p.value()));
		return command;
	}

	@Override
	public void stop() {
		if (system == null) return;
		// Asks the child to end, then kills it forcibly if it is still alive after 10 seconds. An
		// interrupt ends the wait without forcing.
		system.destroy();
		try {
			if (!system.waitFor(10, TimeUnit.SECONDS)) system.destroyForcibly();
		} catch (InterruptedException ignored) {
		}
	}

	@Override
	public boolean isRunning() {
		return system != null && system.isAlive();
	}

	@Override
	public int exitValue() {
		// Process.exitValue throws while the child lives, so -1000 is returned while it runs or
		// before any launch.
		return isRunning() || system == null ? -1000 : system.exitValue();
	}
}
