/*
 * Puts the box's recurring work into an AlexandriaScheduler through Quartz jobs and triggers. init
 * chooses the launch job by operating system, adds the one-shot boot jobs and three repeating
 * checks, and only then starts the schedules. schedule builds each job and its single trigger.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.oshi.OSValidator;
import io.mitenix.consul.box.scheduling.CheckServerInfoChangesListener;
import io.mitenix.consul.box.scheduling.LaunchProcessesOnStartListener;
import io.mitenix.consul.box.scheduling.NotifyBootListener;
import io.mitenix.consul.box.scheduling.ScheduleProcessStatusListener;
import io.mitenix.consul.box.scheduling.ScheduleServerStatusListener;
import io.mitenix.consul.box.scheduling.StartProcessLogListener;
import io.mitenix.consul.box.scheduling.StartWindowsProcessesOnBootListener;

import java.io.File;
import java.util.Set;

import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;

import static org.quartz.JobBuilder.newJob;
import static org.quartz.SimpleScheduleBuilder.repeatSecondlyForever;
import static org.quartz.TriggerBuilder.newTrigger;

/**
 * Schedules the box's jobs, each with the box in its job data: the ones run once at start, then
 * the status and info checks, and starts the scheduler. Processes are launched by one job per OS.
 */
public class Sentinels {

	public static void init(AlexandriaScheduler scheduler, File home, ConsulBox box) {
		try {
			// Only one of the two launch jobs is scheduled: Windows gets
			// StartWindowsProcessesOnBootListener, and any other system gets
			// LaunchProcessesOnStartListener.
			if (OSValidator.isWindows()) schedule(scheduler, box, StartWindowsProcessesOnBootListener.class, null);
			else schedule(scheduler, box, LaunchProcessesOnStartListener.class, null);
			schedule(scheduler, box, NotifyBootListener.class, null);
			schedule(scheduler, box, StartProcessLogListener.class, null);
			// Intervals are in seconds: server info every 3600 (hourly), server status every 60
			// and process status every 10. Each also fires once right away because its trigger
			// uses startNow.
			schedule(scheduler, box, CheckServerInfoChangesListener.class, repeatSecondlyForever(3600));
			schedule(scheduler, box, ScheduleServerStatusListener.class, repeatSecondlyForever(60));
			schedule(scheduler, box, ScheduleProcessStatusListener.class, repeatSecondlyForever(10));
			// This is reached only if every schedule call succeeded; a SchedulerException from any
			// of them skips the start and is only logged.
			scheduler.startSchedules();
		} catch (SchedulerException e) {
			Logger.error(e);
		}
	}

	private static void schedule(AlexandriaScheduler scheduler, ConsulBox box, Class<? extends ScheduledTrigger> listener, SimpleScheduleBuilder schedule) throws SchedulerException {
		// The job identity is the listener's simple class name, so each listener class has its own
		// job key.
		JobDetail job = newJob(listener).withIdentity(listener.getSimpleName()).build();
		// The box goes into each job's data map under the key box, for the job to use when it
		// runs.
		job.getJobDataMap().put("box", box);
		// A null schedule gives a trigger that fires once, now; otherwise the repeating schedule
		// starts now.
		scheduler.scheduleJob(job, Set.of(schedule == null ? newTrigger().startNow().build() : newTrigger().withSchedule(schedule).startNow().build()), true);
	}
}
