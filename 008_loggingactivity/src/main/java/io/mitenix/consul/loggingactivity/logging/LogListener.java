/*
 * start publishes whole files that have no cursor yet, and handle then publishes only the bytes
 * past each file's cursor on create or modify events. Other events drop the file's cursor. Each
 * message carries this listener's id and the file's absolute path, with the text as bytes. A read
 * error is logged and yields empty text, so nothing is published for it.
 */
package io.mitenix.consul.loggingactivity.logging;

import io.mitenix.alexandria.Resource;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.directory.DirectorySentinel;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.resources.monitoring.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * Publishes new text of one file, or of every visible file in a directory, as Log messages.
 * Cursors are numbers of bytes already read, keyed by absolute path, in a map shared with the
 * caller.
 */
public class LogListener {
	private final Terminal terminal;
	private final String id;
	private final File directory;
	private final File targetFile;
	private final Map<String, Integer> logCursors;

	public LogListener(Activity.Context context, String id, File directory, File targetFile, Map<String, Integer> logCursors) {
		this.terminal = context.terminal();
		this.id = id;
		this.directory = directory;
		this.targetFile = targetFile;
		this.logCursors = logCursors;
	}

	void start() {
		// With no target file, every regular file in the directory whose name does not start with
		// a dot is read; files that already have a cursor are skipped, so a restart does not
		// publish them again.
		if (targetFile == null)
			Arrays.stream(Objects.requireNonNull(directory.listFiles(File::isFile)))
					.filter(f -> f.isFile() && !f.getName().startsWith(".")).filter(f -> !logCursors.containsKey(f.getAbsolutePath()))
					.forEach(this::processCompleteLogFile);
		else if (!logCursors.containsKey(targetFile.getAbsolutePath()))
			processCompleteLogFile(targetFile);
	}

	private void processCompleteLogFile(File file) {
		String content = readString(file);
		if (!content.isEmpty()) {
			Logger.debug("Publishing " + file.getName());
			terminal.publish(logMessage(file, content));
		}
		// The cursor is stored even for an empty file, marking it as already seen.
		logCursors.put(file.getAbsolutePath(), content.getBytes().length);
	}

	public void handle(File file, DirectorySentinel.Event event) {
		if (file.isDirectory()) return;
		// In single-file mode, events for other files in the same watched directory are ignored.
		if (targetFile != null && !file.equals(targetFile)) return;
		if (DirectorySentinel.Event.OnModify.equals(event) || DirectorySentinel.Event.OnCreate.equals(event))
			processEventOf(file);
		else logCursors.remove(file.getAbsolutePath());
	}

	private void processEventOf(File file) {
		Integer cursor = logCursors.getOrDefault(file.getAbsolutePath(), 0);
		// A file shorter than its cursor is read again from the start; for example, cursor 500
		// with length 120 publishes all 120 bytes.
		if (cursor > file.length()) cursor = 0;
		String remain = readString(file, cursor);
		if (!remain.isEmpty()) {
			Logger.debug("Publishing remain " + file.getName());
			terminal.publish(logMessage(file, remain));
		}
		// For example, cursor 100 plus 40 new bytes gives 140.
		logCursors.put(file.getAbsolutePath(), cursor + remain.getBytes().length);
	}

	private Log logMessage(File file, String content) {
		return new Log(id, new Resource(file.getAbsolutePath(), content.getBytes()));
	}

	private String readString(File file) {
		return readString(file, 0);
	}

	private String readString(File file, Integer cursor) {
		try (FileInputStream stream = new FileInputStream(file)) {
			// skip passes over the bytes already published, and the rest up to end of file is
			// returned.
			stream.skip(cursor);
			return new String(stream.readAllBytes());
		} catch (IOException e) {
			Logger.error(e);
			return "";
		}
	}

}
