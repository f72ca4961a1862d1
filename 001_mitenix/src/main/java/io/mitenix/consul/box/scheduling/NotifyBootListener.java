/*
 * Quartz job body that runs a new NotifyBootAction with the ConsulBox found under "box" in the
 * merged job data map.
 */
package io.mitenix.consul.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.NotifyBootAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class NotifyBootListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// A missing "box" entry casts to null, and that null is handed to the action.
		ConsulBox box = (ConsulBox) context.getMergedJobDataMap().get("box");
		NotifyBootAction action = new NotifyBootAction();
		action.box = box;
		action.execute();
	}
}
