// Stand-in for the alexandria framework's scheduled job type (not available): a Quartz job.
package io.mitenix.alexandria.scheduler;

import org.quartz.Job;

public interface ScheduledTrigger extends Job {
}
