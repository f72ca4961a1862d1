/*
 * Quartz job body that takes the ConsulBox stored under "box" in the merged job data map and runs
 * a new CheckServerInfoChangesAction with it.
 */
package io.mitenix.consul.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.CheckServerInfoChangesAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CheckServerInfoChangesListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The cast fails with ClassCastException if "box" holds anything other than a ConsulBox.
		ConsulBox box = (ConsulBox) context.getMergedJobDataMap().get("box");
		CheckServerInfoChangesAction action = new CheckServerInfoChangesAction();
		action.box = box;
		action.execute();
	}
}
