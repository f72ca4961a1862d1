/*
 * Empties a process's log file, when truncation is configured, before handing the process to the
 * inherited log follower.
 */
package io.mitenix.consul.box.process.win;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulConfiguration;
import io.mitenix.consul.box.ConsulTerminal;
import io.mitenix.consul.box.process.unix.LinuxProcessLogger;
import io.mitenix.consul.model.Process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Follows the log file the Windows handler writes, emptied at each start when logs_truncate is on.
 */
public class WinProcessLogger extends LinuxProcessLogger {
	private final File logsDirectory;
	private final boolean logsTruncate;

	public WinProcessLogger(String serverId, File logsDirectory, ConsulTerminal terminal, ConsulConfiguration conf) {
		super(serverId, logsDirectory, terminal, conf);
		this.logsDirectory = logsDirectory;
		// parseBoolean is true only for "true" in any letter case, so a missing or other value
		// leaves truncation off.
		this.logsTruncate = Boolean.parseBoolean(conf.logsTruncate());
	}

	@Override
	public void log(Process process) {
		File file = new File(logsDirectory, process.logFileName());
		// Only an existing file is truncated, to zero length in place, so it remains the same
		// file. A failure is logged and the log is still followed.
		if (logsTruncate && file.exists()) try (RandomAccessFile log = new RandomAccessFile(file, "rw")) {
			log.setLength(0);
		} catch (IOException e) {
			Logger.error(e);
		}
		super.log(process);
	}
}
