package io.mitenix.consul.loggingactivity.logging;

import java.io.File;

/**
 * Watches a log file or directory under a name, stops by id, and persists progress.
 */
public interface FileLogger {
	void log(String name, File file);

	void stop(String id);

	void save();

}
