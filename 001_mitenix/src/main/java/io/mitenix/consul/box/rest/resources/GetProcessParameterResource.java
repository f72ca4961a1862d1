/*
 * Serves a request for one named parameter of a process. Each call builds a fresh
 * GetProcessParameterAction and gives it the shared box, a new request context, and the "process"
 * and "name" path values, each adapted to String. It then runs the action and writes the String it
 * returns through ResponseAdapter.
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
import io.mitenix.consul.box.actions.GetProcessParameterAction;

public class GetProcessParameterResource implements Resource {
	private ConsulBox box;
	private SparkManager<SparkPushService> manager;

	public GetProcessParameterResource(ConsulBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetProcessParameterAction()).execute());
	}

	private GetProcessParameterAction fill(GetProcessParameterAction action) throws AlexandriaException {
		action.box = box;
		action.context = context();
		// Box and context are set before the try, so the action still has them when reading a path
		// value throws. If "process" fails, the "name" line never runs, and the action is still
		// returned and executed.
		try {
			action.process = RequestAdapter.adapt(manager.fromPath("process"), String.class);
			action.name = RequestAdapter.adapt(manager.fromPath("name"), String.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	private void write(String object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * Each request gets its own context, holding the caller's address under the key "ip".
	 */
	private SparkContext context() {
		final SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}
}
