/*
 * Parses the application-tags setting into a concurrent map of application name to tag. It builds
 * the scheduler and AppMonitorService around the same context, store and map, and runs one refresh
 * of the applications. onStart then starts the sentinels, schedules and service, and onStop shuts
 * them down. configure must run before onStart or onStop, because it is the only place these
 * fields are set. A start or stop failure is logged and returned as an unsuccessful Result rather
 * than thrown.
 */
package io.mitenix.consul.monitoringactivity;

import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.sentinels.RefreshAppsSentinel;
import io.mitenix.consul.monitoringactivity.sentinels.Sentinels;
import io.mitenix.consul.monitoringactivity.service.AppMonitorService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.quartz.SchedulerException;

public class MonitoringActivity implements Activity {

	private AlexandriaScheduler scheduler;
	private Activity.Context context;
	private Store store;
	private Map<String, String> applications;
	private AppMonitorService service;

	public String id() {
		return ACTIVITY_ID;
	}

	public Activity.Result configure(Activity.Context context, Activity.Store store) {
		this.context = context;
		this.store = store;
		this.applications = applicationsFrom(context.initialConfiguration().get(APPLICATION_TAGS));
		scheduler = new AlexandriaScheduler(id());
		service = new AppMonitorService(id(), context, store, applications, scheduler);
		new RefreshAppsSentinel().refreshApplications(context, applications);
		return new Activity.Result(true, "Activity configured successfully. Found " + applications.size() + " applications");
	}

	/**
	 * Parses a JSON array of Tag objects into name-to-tag entries, e.g.
	 * [{"name":"nginx","tag":"web"}] yields {nginx=web}. A missing setting gives an empty map, and
	 * two tags with the same name make toMap throw.
	 */
	private static Map<String, String> applicationsFrom(String json) {
		if (json == null) return new ConcurrentHashMap<>();
		final List<Tag> tags = Json.fromJson(json, new TypeToken<List<Tag>>() {
		}.getType());
		return new ConcurrentHashMap<>(tags.stream().collect(Collectors.toMap(t -> t.name, t -> t.tag)));
	}

	public Map<String, String> currentConfiguration() {
		// Serialises the map back into the same Tag-array form that applicationsFrom reads, so the
		// value round-trips; entry order follows the hash map, not the original input.
		return Map.of(APPLICATION_TAGS, Json.toJson(applications.entrySet().stream().map(e -> new Tag(e.getKey(), e.getValue())).toList()));
	}

	public Activity.Result onStart() {
		Sentinels.init(id(), scheduler, context, store, applications);
		try {
			scheduler.startSchedules();
			service.start();
			return new Activity.Result(true, "Started successfully");
		} catch (SchedulerException e) {
			Logger.error(e);
			return new Activity.Result(false, e.getMessage());
		}
	}

	public Activity.Result onStop() {
		try {
			if (scheduler != null) scheduler.shutdownSchedules();
			service.stop();
			return new Activity.Result(true, "Stopped successfully");
		} catch (Exception e) {
			Logger.error(e);
			return new Activity.Result(false, e.getMessage());
		}
	}

	public static final String APPLICATION_TAGS = "application-tags";
	public static final String ACTIVITY_ID = "monitoring-activity";

	public record Tag(String name, String tag) {
	}
}
