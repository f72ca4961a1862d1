/*
 * Answers a JMS request to restart an operating-system service. The request's "observable"
 * parameter is looked up in the terminal's master data, and only an Application with a system
 * service is passed to ServiceController for the restart.
 */
package io.mitenix.consul.monitoringactivity.service;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.system.ServiceController;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

public class RestartServiceRequest implements RequestAttendant {
	/**
	 * Static lock shared by every instance, so only one restart request runs at a time in this
	 * process.
	 */
	private static final Object monitor = new Object();
	private final Activity.Context context;

	public RestartServiceRequest(Activity.Context context) {
		this.context = context;
	}

	@Override
	public Object responseTo(Message request) {
		synchronized (monitor) {
			try {
				String id = parameter(request, "observable");
				// A missing parameter is answered with a plain false rather than a RequestResult.
				if (id == null) return false;
				// Strips quotes from a JSON-style value, so "\"app1\"" becomes app1.
				id = id.replace("\"", "");
				Observable observable = context.terminal().master().observable(id);
				if (!(observable instanceof Application application) || application.systemService() == null)
					return new RequestResult(false, "Application not found or is not a service");
				boolean restart = new ServiceController(context).restart(application);
				return new RequestResult(restart, "Operation executed");
			} catch (JMSException e) {
				// Failures reading the message are logged and answered with false.
				Logger.error(e);
				return false;
			}
		}
	}

}
