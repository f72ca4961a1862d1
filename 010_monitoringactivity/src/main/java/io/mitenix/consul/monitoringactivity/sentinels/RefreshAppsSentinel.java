/*
 * Adds each running non-OS process that the tags map does not yet know, under the value "unknown".
 * Java processes are renamed through the pid-to-coordinates map that JavaProcessMonitor builds for
 * the configured "remote-server" host, which defaults to "localhost", so each is listed by its own
 * name. The tags map is the one the other jobs read, so new entries stay out of measurements until
 * retagged.
 */
package io.mitenix.consul.monitoringactivity.sentinels;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.framework.utils.Utils;
import io.mitenix.consul.monitoringactivity.actions.JavaProcessMonitor;

import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;

public class RefreshAppsSentinel implements ScheduledTrigger {

	public static final String OBSERVER_COORS = "io.mitenix.consul:container";

	public void execute(JobExecutionContext context) {
		try {
			refreshApplications((Activity.Context) context.getMergedJobDataMap().get("context"),
					(Map<String, String>) context.getMergedJobDataMap().get("tags"));
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public void refreshApplications(Activity.Context context, Map<String, String> apps) {
		try {
			String host = context.initialConfiguration().getOrDefault("remote-server", "localhost");
			List<? extends Activity.System.OSProcess> javaProcesses = context.system().operatingSystem().processes().stream().filter(p -> p.name().equals("java")).toList();
			JavaProcessMonitor javaProcessMonitor = new JavaProcessMonitor(context, context.hostName());
			Map<Integer, Utils.Coors> javaPids = javaProcessMonitor.pids(host, javaProcesses);
			Activity.System.OperatingSystem os = context.system().operatingSystem();
			os.processes().stream()
					.filter(p -> !p.isOSProcess())
					.filter(p -> !isMine(p.processID(), javaProcessMonitor))
					.map(p -> p.name().equals("java") ? javaProcessOf(p, javaPids) : p.name())
					.filter(name -> !apps.containsKey(name) && !name.equals(OBSERVER_COORS) && !name.equals("java"))
					.forEach(name -> apps.put(name, "unknown"));
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private boolean isMine(int pid, JavaProcessMonitor javaProcessMonitor) {
		return javaProcessMonitor.consulApplicationInfo().pids().contains(pid);
	}

	private String javaProcessOf(Activity.System.OSProcess p, Map<Integer, Utils.Coors> pids) {
		Utils.Coors coors = pids.get(p.processID());
		return coors == null ? p.name() : coors.name();
	}
}
