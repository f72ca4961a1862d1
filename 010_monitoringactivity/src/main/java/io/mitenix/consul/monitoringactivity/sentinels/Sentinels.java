/*
 * Registers the monitoring activity's three scheduled jobs. Each job receives the same context,
 * store and tags objects through its job data map, and that is how the jobs share stored flags,
 * totals and the tags map. Job and trigger identities are prefixed with id.
 */
package io.mitenix.consul.monitoringactivity.sentinels;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;

import java.util.Map;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

public class Sentinels {

	/**
	 * StatusAction and MeasurementsAction both take this lock around each run, so their reads and
	 * writes of the shared store and tags never interleave.
	 */
	public static final Object monitor = new Object();

	private Sentinels() {}

	public static void init(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store, Map<String, String> tags) {
		try {
			// A scheduling failure skips the remaining jobs, and only the exception message is
			// logged.
			monitoringStatus(id, scheduler, context, store, tags);
			monitoringMeasurements(id, scheduler, context, store, tags);
			refreshApps(id, scheduler, context, store, tags);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	private static void monitoringStatus(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store, Map<String, String> tags) throws SchedulerException {
		JobDetail job = newJob(ScheduleStatusSentinel.class).
				withIdentity(id + "-scheduleStatus").
				build();
		job.getJobDataMap().put("context", context);
		job.getJobDataMap().put("store", store);
		job.getJobDataMap().put("tags", tags);
		scheduler.scheduleJob(job, Set.of(newTrigger().
				withIdentity(id + "-ScheduleStatusSentinel").
				withSchedule(cronSchedule("0 0/1 * 1/1 * ? *")).
				build()), true);
	}

	private static void monitoringMeasurements(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store, Map<String, String> tags) throws SchedulerException {
		JobDetail job = newJob(ScheduleMeasurementsSentinel.class).
				withIdentity(id + "-scheduleMeasurements").
				build();
		job.getJobDataMap().put("context", context);
		job.getJobDataMap().put("store", store);
		job.getJobDataMap().put("tags", tags);
		scheduler.scheduleJob(job, Set.of(newTrigger().
				withIdentity(id + "-ScheduleMeasurementsSentinel").
				withSchedule(cronSchedule("0 0/5 * 1/1 * ? *")).
				build()), true);
	}

	private static void refreshApps(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store, Map<String, String> tags) throws SchedulerException {
		JobDetail job = newJob(RefreshAppsSentinel.class).
				withIdentity(id + "-refreshApps").
				build();
		job.getJobDataMap().put("context", context);
		job.getJobDataMap().put("store", store);
		job.getJobDataMap().put("tags", tags);
		scheduler.scheduleJob(job, Set.of(newTrigger().
				withIdentity(id + "-RefreshAppsSentinel").
				withSchedule(cronSchedule("0 0 12 1/1 * ? *")).
				build()), true);
	}

}
