/*
 * Stops periodic sampling. If the store flag shows it is active, the trigger under
 * StartSamplingRequest.KEY is unscheduled and the flag is set to "false".
 */
package io.mitenix.consul.monitoringactivity.service;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import org.quartz.SchedulerException;
import org.quartz.TriggerKey;

public class StopSamplingRequest implements RequestAttendant {
	private final Activity.Context context;
	private final AlexandriaScheduler scheduler;
	private final Activity.Store store;

	public StopSamplingRequest(Activity.Context context, AlexandriaScheduler scheduler, Activity.Store store) {
		this.context = context;
		this.scheduler = scheduler;
		this.store = store;
	}

	@Override
	public Object responseTo(Message request) {
		try {
			if (!Boolean.TRUE.equals(store.get("monitor#sampling-trigger", Boolean.class)))
				return "Sampling not active";
			scheduler.unscheduleJob(new TriggerKey(StartSamplingRequest.KEY));
			// The flag is cleared only after unscheduling succeeds. On a SchedulerException it
			// stays set, and the exception message is returned.
			store.put("monitor#sampling-trigger", "false");
			return true;
		} catch (SchedulerException e) {
			Logger.error(e);
			return e.getMessage();
		}
	}
}
