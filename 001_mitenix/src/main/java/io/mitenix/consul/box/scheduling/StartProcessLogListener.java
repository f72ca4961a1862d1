/*
 * Quartz job body that runs a new StartProcessLogAction with the ConsulBox taken from "box" in the
 * merged job data map.
 */
package io.mitenix.consul.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.StartProcessLogAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StartProcessLogListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// The cast throws ClassCastException if the "box" entry is not a ConsulBox.
		ConsulBox box = (ConsulBox) context.getMergedJobDataMap().get("box");
		StartProcessLogAction action = new StartProcessLogAction();
		action.box = box;
		action.execute();
	}
}
