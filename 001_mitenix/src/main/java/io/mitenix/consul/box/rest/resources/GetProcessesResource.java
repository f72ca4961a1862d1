/*
 * Serves a request listing processes. It needs no request values, so fill only gives a new
 * GetProcessesAction the shared box and a fresh context. After execution, the returned List of
 * String is written out through ResponseAdapter.
 */
package io.mitenix.consul.box.rest.resources;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.rest.Resource;
import io.mitenix.alexandria.rest.ResponseAdapter;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.GetProcessesAction;

import java.util.List;

public class GetProcessesResource implements Resource {
	private ConsulBox box;
	private SparkManager<SparkPushService> manager;

	public GetProcessesResource(ConsulBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetProcessesAction()).execute());
	}

	private GetProcessesAction fill(GetProcessesAction action) throws AlexandriaException {
		// Without path or query reads there is nothing to fail here, so no malformed-request
		// handling is needed.
		action.box = box;
		action.context = context();
		return action;
	}

	private void write(List<String> object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * The context is created per request and carries the caller's ip under "ip".
	 */
	private SparkContext context() {
		final SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}
}
