/*
 * Picks a Linux or Windows ServiceHandler on every call, by the operating system's name, and wraps
 * its calls so callers get a boolean instead of an exception. start does nothing when the service
 * already runs. restart stops, pauses one second, then starts.
 */
package io.mitenix.consul.monitoringactivity.system;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;

public class ServiceController {
	private final Activity.Context context;

	public ServiceController(Activity.Context context) {
		this.context = context;
	}

	public boolean start(Application application) {
		try {
			if (application == null) return false;
			// An already running service counts as success, so no second launch is sent.
			if (isRunning(application)) return true;
			serviceHandler(application).start();
			return true;
		} catch (Exception e) {
			// NullPointerExceptions get a full stack trace; other exceptions are logged as class
			// name and message.
			if (e instanceof NullPointerException) e.printStackTrace();
			else Logger.error(e.getClass().getSimpleName()+":"+e.getMessage());
			return false;
		}
	}

	public boolean stop(Application application) {
		if (application == null) return false;
		try {
			serviceHandler(application).stop();
			return true;
		} catch (Exception e) {
			if (e instanceof NullPointerException) e.printStackTrace();
			else Logger.error(e.getClass().getSimpleName()+":"+e.getMessage());
			return false;
		}
	}

	public boolean restart(Application application) {
		try {
			// The result of stop is ignored, so restart reports only whether start succeeded.
			stop(application);
			Thread.sleep(1000);
			return start(application);
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}

	public boolean isRunning(Application application) throws Exception {
		return application != null && serviceHandler(application).isRunning();
	}

	public ServiceHandler serviceHandler(Application application) throws Exception {
		// Only a name containing "Linux" uses systemctl; any other name gets the Windows handler.
		// A new handler is built each time.
		return context.system().operatingSystem().name().contains("Linux") ?
				new LinuxServiceHandler(application, context) :
				new WinServiceHandler(application, context);
	}
}
