/*
 * Keeps a map from application key to log file path, built from the JSON configuration and filled
 * with every master application, where an empty path means nothing is watched. configure must run
 * before onStart, because onStart uses the context and store it saves. On start, each non-empty
 * path is handed to WinFileLogger under the id of the matching master application. A listener on
 * master entities adds or removes keys as Application or JavaApplication entities are created or
 * removed. The watched map keeps those resolved ids so onStop can stop each watch.
 */
package io.mitenix.consul.loggingactivity;

import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.loggingactivity.logging.WinFileLogger;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.ness.master.Datamart;
import io.mitenix.ness.master.model.Entity;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class LoggingActivity implements Activity {

	/**
	 * Configuration key whose value is a JSON array of ApplicationLog records.
	 */
	public static final String LOG_FILES = "log-files";
	private Context context;
	private Store store;
	private Map<String, String> logFiles;
	private WinFileLogger winFileLogger;
	private AlexandriaScheduler scheduler;
	private Datamart.EntityListener entityListener;
	/**
	 * Maps each logFiles key to its master application id; entries are never removed here, so a
	 * later start reuses them.
	 */
	private final Map<String, String> watched = new ConcurrentHashMap<>();

	@Override
	public String id() {
		return "logger";
	}

	@Override
	public Result configure(Context context, Store store) {
		this.context = context;
		this.store = store;
		// logFilesFrom returns a new map, so each configure drops entries from earlier ones.
		logFiles = logFilesFrom(context.initialConfiguration().get(LOG_FILES));
		refreshAppLogs(context);
		// Empty paths pass the check, so applications without a file do not fail configuration.
		boolean exists = checkFilesExists(logFiles.values());
		return !exists ? new Result(false, "Any file configured does not exist") : (new Result(true, "Configured successfully"));
	}

	private void refreshAppLogs(Context context) {
		// putIfAbsent keeps configured paths; only applications not yet listed get an empty path.
		context.terminal().master().applications().forEach(a -> logFiles.putIfAbsent(a.id(), ""));
	}

	@Override
	public Map<String, String> currentConfiguration() {
		// Writes the same JSON form that logFilesFrom reads, including entries with empty paths.
		return Map.of(LOG_FILES, Json.toJson(logFiles.entrySet().stream()
			.map(e -> new ApplicationLog(e.getKey(), e.getValue())).toList()));
	}

	@Override
	public Result onStart() {
		try {
			// One listener serves every start, so a restart does not add another.
			if (entityListener == null) context.terminal().master().addEntityListener(entityListener = appListener());
			// Each start makes a new scheduler and logger; WinFileLogger reloads saved cursors
			// from the store.
			this.scheduler = new AlexandriaScheduler(id() + "-activity");
			this.winFileLogger = new WinFileLogger(scheduler, context, this.store);
			// A key may be an application name or id; it resolves to the master id, which is then
			// the watch id for both log and stop.
			logFiles.entrySet().stream().filter(entry -> !entry.getValue().isEmpty())
					.forEach(entry -> winFileLogger.log(watched.computeIfAbsent(entry.getKey(), k -> masterApp(context.terminal(), k).get().id()), new File(entry.getValue())));
			// Schedules start only after every watch is registered.
			scheduler.startSchedules();
			return new Result(true, "Started successfully");
		} catch (Throwable e) {
			Logger.error(e);
			return new Result(false, "Started error: " + e.getMessage());
		}
	}

	@Override
	public Result onStop() {
		try {
			// Stops each watch by its master application id; each stop also saves cursors.
			watched.values().forEach(winFileLogger::stop);
			if (scheduler != null) scheduler.shutdownSchedules();
			return new Result(true, "Stopped successfully");
		} catch (Exception e) {
			Logger.error(e);
			return new Result(false, "Stopped error: " + e.getMessage());
		}
	}

	private Datamart.EntityListener appListener() {
		return new Datamart.EntityListener() {
			@Override
			public void onCreate(Entity entity) {
				String type = entity.getDefinition().name();
				if ("Application".equals(type) || "JavaApplication".equals(type))
					logFiles.putIfAbsent(entity.id(), "");
			}

			@Override
			public void onUpdate(Entity entity) {
			}

			@Override
			public void onRemove(Entity entity) {
				String type = entity.getDefinition().name();
				if ("Application".equals(type) || "JavaApplication".equals(type))
					logFiles.remove(entity.id());
			}
		};
	}

	private static Optional<Application> masterApp(Terminal terminal, String app) {
		// Matching on name or id lets the configuration name an application either way.
		return terminal.master().application(a -> a.name().equals(app) || a.id().equals(app));
	}

	private boolean checkFilesExists(Collection<String> logFiles) {
		return logFiles.stream().allMatch(f -> f.isEmpty() || new File(f).exists());
	}

	private static Map<String, String> logFilesFrom(String json) {
		// With no configured value the map starts empty and is then filled from master
		// applications.
		if (json == null) return new HashMap<>();
		List<ApplicationLog> logs = Json.fromJson(json, new TypeToken<List<ApplicationLog>>() {
		}.getType());
		// Collectors.toMap throws if two records share an application key.
		return new ConcurrentHashMap<>(logs.stream().collect(Collectors.toMap(log -> log.application, log -> log.file)));
	}

	public record ApplicationLog(String application, String file) {
	}
}
