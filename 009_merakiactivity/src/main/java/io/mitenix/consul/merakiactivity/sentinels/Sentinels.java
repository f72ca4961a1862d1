/*
 * Registers the status sentinel as a scheduled job with identity "<id>-scheduleStatus", puts
 * context and store in its job data map for the job to read, and fires it on a cron trigger. Any
 * registration error is only logged.
 */
package io.mitenix.consul.merakiactivity.sentinels;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;

import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

public class Sentinels {
	private Sentinels() {
	}

	/**
	 * A failure leaves no job scheduled, and only the exception message is logged.
	 */
	public static void init(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store) {
		try {
			merakiStatus(id, scheduler, context, store);
		} catch (Exception e) {
			Logger.error(e.getMessage());
		}
	}

	private static void merakiStatus(String id, AlexandriaScheduler scheduler, Activity.Context context, Activity.Store store) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(ScheduleStatusSentinel.class).withIdentity(id + "-scheduleStatus").build();
		job.getJobDataMap().put("context", context);
		job.getJobDataMap().put("store", store);
		// The cron expression fires at second 0 of every fifth minute, every day.
		scheduler.scheduleJob(job,
				Set.of(TriggerBuilder.newTrigger().withIdentity(id + "-ScheduleStatusSentinel").withSchedule(CronScheduleBuilder.cronSchedule("0 0/5 * 1/1 * ? *")).build()),
				true);
	}
}
