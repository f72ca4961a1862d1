/*
 * Quartz job body that creates a StartWindowsProcessesOnBootAction and runs it with the ConsulBox
 * stored under "box" in the merged job data map.
 */
package io.mitenix.consul.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.StartWindowsProcessesOnBootAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class StartWindowsProcessesOnBootListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		ConsulBox box = (ConsulBox) context.getMergedJobDataMap().get("box");
		// Each firing gets its own action instance, and box is assigned before execute is called.
		StartWindowsProcessesOnBootAction action = new StartWindowsProcessesOnBootAction();
		action.box = box;
		action.execute();
	}
}
