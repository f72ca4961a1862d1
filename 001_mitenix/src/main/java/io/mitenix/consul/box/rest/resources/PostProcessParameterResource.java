/*
 * Handles a request that sets one named parameter of a process. A new PostProcessParameterAction
 * gets the shared box, a per-request context, "process" and "name" from the path, and "value" from
 * the query string, all as String. The Boolean the action returns is written back through
 * ResponseAdapter.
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
import io.mitenix.consul.box.actions.PostProcessParameterAction;

public class PostProcessParameterResource implements Resource {
	private ConsulBox box;
	private SparkManager<SparkPushService> manager;

	public PostProcessParameterResource(ConsulBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new PostProcessParameterAction()).execute());
	}

	private PostProcessParameterAction fill(PostProcessParameterAction action) throws AlexandriaException {
		action.box = box;
		action.context = context();
		// The three reads run in order. If "process" throws, neither "name" nor "value" is read,
		// and onMalformedRequest receives the error before the action still executes.
		try {
			action.process = RequestAdapter.adapt(manager.fromPath("process"), String.class);
			action.name = RequestAdapter.adapt(manager.fromPath("name"), String.class);
			action.value = RequestAdapter.adapt(manager.fromQuery("value"), String.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	private void write(Boolean object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * A fresh context per request stores manager.ip() under "ip".
	 */
	private SparkContext context() {
		final SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}
}
