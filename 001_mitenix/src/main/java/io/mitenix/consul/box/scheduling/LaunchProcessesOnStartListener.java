/*
 * Quartz job that takes the ConsulBox stored under "box" in the merged job data map and runs the
 * launch-on-start action on the scheduler thread. The job therefore lasts as long as all the
 * staggered starts.
 */
package io.mitenix.consul.box.scheduling;

import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.LaunchProcessesOnStartAction;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class LaunchProcessesOnStartListener implements ScheduledTrigger {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		// If the entry is missing, box is null and the action fails as soon as it reads the graph.
		ConsulBox box = (ConsulBox) context.getMergedJobDataMap().get("box");
		LaunchProcessesOnStartAction action = new LaunchProcessesOnStartAction();
		action.box = box;
		action.execute();
	}
}
