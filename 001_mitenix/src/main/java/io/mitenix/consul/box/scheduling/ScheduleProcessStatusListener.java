/*
 * Quartz job body that runs a fresh ScheduleProcessStatusAction, giving it the ConsulBox stored
 * under "box" in the merged job data map.
 */
package io.mitenix.consul.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.ScheduleProcessStatusAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ScheduleProcessStatusListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		ConsulBox box = (ConsulBox) context.getMergedJobDataMap().get("box");
		// A new action is created on every firing, so no state carries over between runs.
		ScheduleProcessStatusAction action = new ScheduleProcessStatusAction();
		action.box = box;
		action.execute();
	}
}
