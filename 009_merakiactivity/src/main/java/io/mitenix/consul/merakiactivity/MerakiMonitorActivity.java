/*
 * Runs monitoring as a framework Activity. configure keeps the context and store and tests the
 * credentials taken from the initial configuration. onStart creates a scheduler, registers the
 * sentinels on it and starts it, and onStop shuts it down. configure must run before onStart,
 * because both the connection check and the sentinels depend on the saved context.
 */
package io.mitenix.consul.merakiactivity;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.merakiactivity.sentinels.Sentinels;

import java.util.Map;

import org.quartz.SchedulerException;

public class MerakiMonitorActivity implements Activity {
	public static final String ID = "meraki-activity";
	private AlexandriaScheduler scheduler;
	private Activity.Context context;
	private Store store;

	@Override
	public String id() {
		return ID;
	}

	@Override
	public Result configure(Context context, Store store) {
		this.context = context;
		this.store = store;
		return checkConnection();
	}

	private Result checkConnection() {
		// The organization is read from the "meraki-organization-id" key and the API key from
		// "token".
		return new MerakiInfoProvider(context.initialConfiguration().get("meraki-organization-id"), context.initialConfiguration().get("token")).checkConnection();
	}

	@Override
	public Map<String, String> currentConfiguration() {
		return context.initialConfiguration();
	}

	@Override
	public Result onStart() {
		// Sentinels are registered before the schedules start, so their jobs run from the first
		// start.
		scheduler = new AlexandriaScheduler(id() + "-activity");
		Sentinels.init(id(), scheduler, context, store);
		try {
			scheduler.startSchedules();
			return new Result(true, "Started successfully");
		} catch (SchedulerException e) {
			Logger.error(e);
			return new Result(false, "Started error: " + e.getMessage());
		}
	}

	@Override
	public Result onStop() {
		// If onStart never created a scheduler, stopping still reports success.
		if (scheduler != null) {
			try {
				scheduler.shutdownSchedules();
				return new Result(true, "Stopped successfully");
			} catch (SchedulerException e) {
				Logger.error(e);
				return new Result(false, "Stopped error: " + e.getMessage());
			}
		}
		return new Result(true, "Stopped successfully");
	}
}
