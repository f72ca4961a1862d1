/*
 * Serves a request for all parameters of one process. Each call creates a
 * GetProcessParametersAction and fills it with the shared box, a fresh context and the "process"
 * path value as a String. It executes the action and writes the returned List of String through
 * ResponseAdapter, so the reply is shaped by that adapter.
 */
package io.mitenix.consul.box.rest.resources;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.rest.RequestAdapter;
import io.mitenix.alexandria.rest.Resource;
import io.mitenix.alexandria.rest.ResponseAdapter;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.GetProcessParametersAction;

import java.util.List;

public class GetProcessParametersResource implements Resource {
	private ConsulBox box;
	private SparkManager<SparkPushService> manager;

	public GetProcessParametersResource(ConsulBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetProcessParametersAction()).execute());
	}

	private GetProcessParametersAction fill(GetProcessParametersAction action) throws AlexandriaException {
		action.box = box;
		action.context = context();
		try {
			action.process = RequestAdapter.adapt(manager.fromPath("process"), String.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	private void write(List<String> object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * A new context is built per request, with the manager's ip() stored under "ip" for the action
	 * to read.
	 */
	private SparkContext context() {
		final SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}
}
