/*
 * Starts periodic sampling of this computer on request. A Quartz job is scheduled to repeat
 * forever at the interval given in the message. Context, tags and store reach the job through its
 * data map. On each firing the job takes a measurement and sends it to a queue named after the
 * host. The store flag "monitor#sampling-trigger" stops the job from being scheduled twice, and
 * StopSamplingRequest clears it.
 */
package io.mitenix.consul.monitoringactivity.service;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.actions.ComputerMeasurementAction;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.measurements.monitoring.Computer;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.TriggerBuilder;

public class StartSamplingRequest implements RequestAttendant {
	/**
	 * Trigger identity, which StopSamplingRequest also uses to unschedule the job.
	 */
	public static final String KEY = "SamplingServerStatus";
	private final Activity.Context context;
	private final AlexandriaScheduler scheduler;
	private final Map<String, String> applications;
	private final Activity.Store store;

	public StartSamplingRequest(Activity.Context context, AlexandriaScheduler scheduler, Map<String, String> applications, Activity.Store store) {
		this.context = context;
		this.scheduler = scheduler;
		this.applications = applications;
		this.store = store;
	}

	@Override
	public Object responseTo(Message request) {
		try {
			// If the flag is set, the caller gets a message instead of a second schedule.
			if (Boolean.TRUE.equals(store.get("monitor#sampling-trigger", Boolean.class)))
				return "Already sampling";
			int timeInterval = request.getIntProperty("time_interval_ms");
			JobDetail job = JobBuilder.newJob(SamplingJob.class).withIdentity("samplingServerStatus").build();
			// Quartz builds SamplingJob itself, so the objects it needs must pass through the job
			// data map.
			job.getJobDataMap().put("context", context);
			job.getJobDataMap().put("tags", applications);
			job.getJobDataMap().put("store", store);
			SimpleTrigger trigger = TriggerBuilder.newTrigger().withIdentity(KEY).withSchedule(schedule(timeInterval)).build();
			scheduler.scheduleJob(job, trigger);
			// The flag is set only after scheduleJob succeeds, so a failed schedule leaves
			// sampling marked inactive.
			store.put("monitor#sampling-trigger", "true");
			return true;
		} catch (JMSException | SchedulerException e) {
			Logger.error(e);
			// The exception text is the response the caller sees.
			return e.getMessage();
		}
	}

	private static SimpleScheduleBuilder schedule(int timeInterval) {
		// Fires every timeInterval milliseconds until the trigger is unscheduled.
		return SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(timeInterval).repeatForever();
	}

	public static class SamplingJob implements ScheduledTrigger {
		/**
		 * Static because Quartz creates a new job instance for each firing. A firing that overlaps
		 * a running one returns at once.
		 */
		private static final AtomicBoolean running = new AtomicBoolean(false);

		@Override
		public void execute(JobExecutionContext context) {
			if (!running.compareAndSet(false, true)) return;
			try {
				Activity.Context activityContext = (Activity.Context) context.getMergedJobDataMap().get("context");
				Map<String, String> tags = (Map<String, String>) context.getMergedJobDataMap().get("tags");
				Activity.Store store = (Activity.Store) context.getMergedJobDataMap().get("store");
				// Each sample uses the Consumption last stored under "status".
				Computer computer = new ComputerMeasurementAction(activityContext.observer(),
						activityContext.system(), activityContext.hostName(),
						tags, store.get("status", Consumption.class)).execute();
				// For host node1 the queue is service.consul.node1.samplingstatus.
				activityContext.terminal().connector().sendQueueMessage("service.consul." + activityContext.hostName() + ".samplingstatus", computer.toString());
			} catch (Exception e) {
				Logger.error(e);
			}
			// The flag is reset after the catch, so a failed sample does not block later firings.
			running.lazySet(false);
		}
	}
}
