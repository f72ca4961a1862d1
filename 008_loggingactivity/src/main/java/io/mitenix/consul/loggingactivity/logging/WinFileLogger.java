/*
 * Creates one LogListener per watched file or directory, all sharing one cursor map loaded from
 * the store under "log-cursors", and registers the listener's handle with the scheduler's
 * directory watch under the caller's id. Cursors are written back after each successful log call
 * and before each stop, so a new instance continues from where the last one stopped.
 */
package io.mitenix.consul.loggingactivity.logging;

import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.scheduler.directory.DirectorySentinel;
import io.mitenix.consul.framework.Activity;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.quartz.SchedulerException;

public class WinFileLogger implements FileLogger {

	private final Activity.Context context;
	private final Activity.Store store;
	private final Map<String, Integer> logCursors;
	/**
	 * Paths already watched; log returns early for these, and stop does not remove them.
	 */
	private final Set<File> currentLoggers;
	private final AlexandriaScheduler scheduler;

	public WinFileLogger(AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store) {
		this.currentLoggers = new HashSet<>();
		this.scheduler = scheduler;
		this.context = context;
		this.store = store;
		Map<String, Integer> savedCursors = store.get("log-cursors", new TypeToken<Map<String, Integer>>() {
		}.getType());
		this.logCursors = savedCursors == null ? new HashMap<>() : savedCursors;
	}

	@Override
	public void log(String id, File log) {
		if (currentLoggers.contains(log)) return;
		File directory = log.isDirectory() ? log : log.getParentFile();
		File targetFile = log.isDirectory() ? null : log;
		// A missing directory or file is skipped with no watch and no save.
		if (!directory.exists() || (targetFile != null && !targetFile.exists())) return;
		LogListener listener = new LogListener(context, id, directory, targetFile, logCursors);
		// start runs before the watch is set, so existing content is published first.
		listener.start();
		try {
			scheduler.watchDirectory(id, directory, listener::handle, DirectorySentinel.Event.OnCreate, DirectorySentinel.Event.OnDelete, DirectorySentinel.Event.OnModify);
			currentLoggers.add(log);
		} catch (SchedulerException e) {
			Logger.error(e);
		}
		save();
	}

	@Override
	public void stop(String id) {
		save();
		this.scheduler.stopSentinel(id);
	}

	@Override
	public void save() {
		store.put("log-cursors", logCursors);
	}
}
