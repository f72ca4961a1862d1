package io.mitenix.consul.loggingactivity.logging;

import java.io.File;

/**
 * Watches a log file or directory under an id, stops by that id, and persists progress.
 */
public interface FileLogger {
	void log(String id, File file);

	void stop(String id);

	void save();

}
