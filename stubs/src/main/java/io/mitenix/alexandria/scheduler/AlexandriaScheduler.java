// Stand-in for the alexandria framework's scheduler (not available): hands on to Quartz and to DirectorySentinel.
package io.mitenix.alexandria.scheduler;

import io.mitenix.alexandria.scheduler.directory.DirectorySentinel;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

public class AlexandriaScheduler {

	private final Scheduler scheduler;
	private final Map<String, DirectorySentinel> sentinels = new ConcurrentHashMap<>();

	public AlexandriaScheduler() {
		this("alexandria");
	}

	public AlexandriaScheduler(String name) {
		Properties properties = new Properties();
		properties.setProperty("org.quartz.scheduler.instanceName", name);
		properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		properties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
		properties.setProperty("org.quartz.threadPool.threadCount", "4");
		properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
		properties.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		try {
			this.scheduler = new StdSchedulerFactory(properties).getScheduler();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}

	public void startSchedules() throws SchedulerException {
		scheduler.start();
	}

	public void shutdownSchedules() throws SchedulerException {
		sentinels.keySet().forEach(this::stopSentinel);
		scheduler.shutdown();
	}

	public void scheduleJob(JobDetail job, Set<? extends Trigger> triggers, boolean replace) throws SchedulerException {
		scheduler.scheduleJob(job, triggers, replace);
	}

	public void scheduleJob(JobDetail job, Trigger trigger) throws SchedulerException {
		scheduler.scheduleJob(job, trigger);
	}

	public void unscheduleJob(TriggerKey key) throws SchedulerException {
		scheduler.unscheduleJob(key);
	}

	public void watchDirectory(String id, File directory, BiConsumer<File, DirectorySentinel.Event> listener, DirectorySentinel.Event... events) throws SchedulerException {
		stopSentinel(id);
		try {
			sentinels.put(id, new DirectorySentinel(directory, listener, events));
		} catch (IOException e) {
			throw new SchedulerException(e);
		}
	}

	public void stopSentinel(String id) {
		DirectorySentinel sentinel = sentinels.remove(id);
		if (sentinel != null) sentinel.stop();
	}
}
